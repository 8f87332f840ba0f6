package app.util2;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Night mode of the app and of the system, and its transfer to the web content: from API 33 on a
 * WebView darkens its pages itself when it is allowed to.
 */
public final class NightModeUtils {

    public static final NightModeUtils INSTANCE = new NightModeUtils();

    private NightModeUtils() {}

    private static boolean isNight(final Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** the app currently shows its night theme */
    public static boolean isNightMode(final Context context) {
        return isNight(context.getResources().getConfiguration());
    }

    public static boolean isDarkModeActive(final Context context) {
        return isNightMode(context);
    }

    public static boolean isNightModeEnabled(final Context context) {
        return isNightMode(context);
    }

    /** the system setting, whatever the app has chosen */
    public static boolean isSystemDarkModeOn(final Context context) {
        return isNight(Resources.getSystem().getConfiguration());
    }

    public static void applyWebViewSettings(final WebView webView, final Context context) {
        if (FeatureFlags.isApi33OrLater()) {
            webView.getSettings().setAlgorithmicDarkeningAllowed(isNightMode(context));
        }
    }

    public static void applyToWebView(final WebView webView, final Context context) {
        applyWebViewSettings(webView, context);
    }

    /** true, if the WebView's settings follow the app's current night mode */
    public static boolean isApplied(final WebView webView, final Application application) {
        if (FeatureFlags.isApi33OrLater()) {
            final WebSettings settings = webView.getSettings();
            return settings.isAlgorithmicDarkeningAllowed() == isNightMode(application);
        }
        return true;
    }
}
