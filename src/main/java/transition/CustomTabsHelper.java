/*
 * Opens a URL in a Custom Tab whose toolbar takes the theme's colorPrimary and reports whether the
 * launch succeeded. A stateless shared instance is used. The two caught kinds of launch failure
 * are logged and sent to Crashlytics instead of propagating, and the false result lets callers
 * fall back to another way of opening the link.
 */
package transition;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.android.elffreunde.R;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.color.MaterialColors;

public final class CustomTabsHelper {
	public static final CustomTabsHelper instance = new CustomTabsHelper();

	private CustomTabsHelper() {
	}

	public final boolean openCustomTab(String url, Context context) {
		Intrinsics.checkNotNullParameter(context, "context");

		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabColorSchemeParams.Builder colorSchemeBuilder = new CustomTabColorSchemeParams.Builder();
		int colorAttr = R.attr.colorPrimary;
        String errorString = "";
        // The color is resolved from the given context's theme, so the toolbar follows whatever
        // theme that context carries.
        int resolve = MaterialColors.getColor(context, colorAttr, errorString);

        colorSchemeBuilder.setToolbarColor(resolve);

		CustomTabColorSchemeParams colorSchemeParams = colorSchemeBuilder.build();
		Intrinsics.checkNotNullExpressionValue(colorSchemeParams, "build(...)");
		builder.setDefaultColorSchemeParams(colorSchemeParams);


		CustomTabsIntent customTabsIntents = builder.build();
		Intrinsics.checkNotNullExpressionValue(customTabsIntents, "build(...)");

		// Only ActivityNotFoundException and NullPointerException are caught here; any other
		// exception from the launch reaches the caller.
		try {
			customTabsIntents.launchUrl(context, Uri.parse(url));
			return true;
        } catch (ActivityNotFoundException ex) {
            Log.e("CustomChromeTabsHelper", "Cannot load url \"" + url + "\" in a custom chrome tab: " + ex);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(ex);

        } catch (NullPointerException ex) {
            Log.e("CustomChromeTabsHelper", "Cannot load url \"" + url + "\" in a custom chrome tab: " + ex);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(ex);
        }

		return false;
	}
}
