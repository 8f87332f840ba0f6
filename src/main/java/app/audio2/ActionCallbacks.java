/*
 * Callback pair through which a view reports its first and second action.
 */
package app.audio2;

public interface ActionCallbacks
{
  void onFirstAction();
  void onSecondAction();
}
