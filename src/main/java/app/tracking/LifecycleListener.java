/*
 * Three callbacks that each take a Context; no implementation or call order is defined here.
 */
package app.tracking;

import android.content.Context;

interface LifecycleListener {
    void onStart(Context context);
    void onPause(Context context);
    void onStop(Context context);
}
