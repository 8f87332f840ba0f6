/*
 * Forwards each lifecycle callback, with its Context, to every listener in the array in array
 * order. The array holds a single DefaultLifecycleListener, so each callback reaches that one
 * delegate.
 */
package app.tracking;

import android.content.Context;

final class CompositeLifecycleListener implements LifecycleListener {
    private final LifecycleListener[] listeners;

    CompositeLifecycleListener() {
        listeners = new LifecycleListener[] {
                new DefaultLifecycleListener()
        };
    }

    @Override
    public void onStart(Context context) {
        for (LifecycleListener listener : listeners) {
            listener.onStart(context);
        }
    }

    @Override
    public void onPause(Context context) {
        for (LifecycleListener listener : listeners) {
            listener.onPause(context);
        }
    }

    @Override
    public void onStop(Context context) {
        for (LifecycleListener listener : listeners) {
            listener.onStop(context);
        }
    }
}
