/*
 * Four no-argument callbacks without results, for start-all, loaded, cleared and gone events.
 */
package app.callbacks;

public interface LifecycleListener {
    void onStartAll();

    void onLoaded();
    void onCleared();
    void onGone();
}
