package app.util;

import android.app.Activity;
import android.view.View;

/**
 * Start-up helpers for screens that do not follow the app theme by themselves.
 */
public final class Startup {

    private Startup() {}

    /**
     * Gives the system bars of the activity the icon colour of its day or night look: dark icons
     * on the light day bars, light icons on the dark night bars.
     */
    @SuppressWarnings("deprecation")
    public static void applyNightMode(final Activity activity, final boolean isNight) {
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (isNight) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
