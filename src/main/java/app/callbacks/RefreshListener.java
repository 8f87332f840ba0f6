/*
 * Single no-argument callback through which a refresh is requested from the implementer.
 */
package app.callbacks;

public interface RefreshListener {
    void onRefreshRequested();
}
