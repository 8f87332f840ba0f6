package app.util;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.util2.NightModeUtils;

/**
 * Window looks of full-screen pages (the onboarding): content drawn behind the system bars, and dark
 * system-bar icons on the light day theme.
 */
public final class WindowStyler {

    private WindowStyler() {
        // no-op
    }

    /** The layout reaches under the status and navigation bars (edge to edge). */
    public static void extendLayoutIntoScreen(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }

    /** Light system bars (dark icons) unless the app shows its night theme. */
    public static void applyLightSystemBars(Activity activity) {
        final Window window = activity.getWindow();
        final boolean light = !NightModeUtils.isNightMode(activity);
        final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }
}
