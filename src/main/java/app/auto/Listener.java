/*
 * Callback with one no-argument notification that something was updated.
 */
package app.auto;

public interface Listener {
  void onUpdate();
}
