/*
 * Two callbacks that each take the Android Context; no order between them is set here.
 */
package app.tracking;

import android.content.Context;

interface LifecycleCallbacks {
    void onLoad(Context context);
    void onUnload(Context context);
}
