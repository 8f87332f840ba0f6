/*
 * Toggle contract: a query for the current boolean state, plus callbacks for switching on,
 * switching off and flipping.
 */
package app.callbacks;

public interface ToggleListener {
    boolean isToggled();
    void onToggleOn();
    void onToggleOff();
    void onToggle();
}
