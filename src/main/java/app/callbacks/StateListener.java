/*
 * Five callbacks: idle, busy and reset signals, a boolean loading-flag setter, and a change
 * carrying a state string.
 */
package app.callbacks;

public interface StateListener {
    void onStateIdle();
    void onStateBusy();
    void setStateFlag(boolean isLoading);
    void onStateReset();
    void onStateChange(String state);
}
