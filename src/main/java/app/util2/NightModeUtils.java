package app.util2;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.preferences.AppPreferences;

/**
 * Night-mode checks for the app and the system, and the matching dark rendering of web content.
 */
public final class NightModeUtils {

    public static final NightModeUtils INSTANCE = new NightModeUtils();

    private NightModeUtils() {}

    private static boolean isNight(final Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The given context currently renders in night mode. */
    public static boolean isNightMode(final Context context) {
        return isNight(context.getResources().getConfiguration());
    }

    public static boolean isDarkModeActive(final Context context) {
        return isNightMode(context);
    }

    public static boolean isNightModeEnabled(final Context context) {
        return isNightMode(context);
    }

    /** The system-wide dark theme is on, whatever the app's own setting. */
    public static boolean isSystemDarkModeOn(final Context context) {
        return isNight(Resources.getSystem().getConfiguration());
    }

    /** The app's dark-mode setting: on, off, or following the system. */
    private static boolean isAppDarkModeOn(final Context context) {
        switch (AppPreferences.getDarkModeCurrentSetting()) {
            case "dark_mode_on":
                return true;
            case "dark_mode_off":
                return false;
            default:
                return isSystemDarkModeOn(context);
        }
    }

    /** Lets the WebView darken its content while the app is dark (API 29 and later). */
    @SuppressWarnings("deprecation")
    public static void applyWebViewSettings(final WebView webView, final Context context) {
        final boolean dark = isAppDarkModeOn(context);
        final WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= 33) {
            settings.setAlgorithmicDarkeningAllowed(dark);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(dark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
    }

    public static void applyToWebView(final WebView webView, final Context context) {
        applyWebViewSettings(webView, context);
    }

    /** The WebView's dark rendering matches the app's current dark-mode setting. */
    @SuppressWarnings("deprecation")
    public static boolean isApplied(final WebView webView, final Application application) {
        final boolean dark = isAppDarkModeOn(application);
        final WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= 33) {
            return settings.isAlgorithmicDarkeningAllowed() == dark;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return settings.getForceDark() == (dark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
        return true;
    }
}
