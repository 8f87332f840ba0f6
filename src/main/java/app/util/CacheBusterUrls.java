/*
 * Appends a random "d" query parameter to URLs when the developer cache-buster preference is on,
 * so each load looks like a new URL to caches.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import app.util2.AudioUrlUtils;
import app.util2.StringUtils;

import app.preferences.AppPreferences;

public final class CacheBusterUrls {

    public static final CacheBusterUrls instance = new CacheBusterUrls();

    private CacheBusterUrls() {
        // no-op
    }

    public static final String addCacheBuster(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // about:blank is returned unchanged because it cannot take query parameters.
        if (Intrinsics.areEqual(url, "about:blank")) {
            return url;
        }
        Boolean isCacheBusterEnabled = AppPreferences.isDevCacheBusterEnabled();
        Intrinsics.checkNotNullExpressionValue(isCacheBusterEnabled, "getDevIsCacheBusterEnabled(...)");
        if (isCacheBusterEnabled) {
            // Any existing "d" parameter is removed first, so repeated calls replace the value
            // rather than add another parameter.
            String cleanUrl = AudioUrlUtils.INSTANCE.removeParameter(url, "d");
            // Gives "android-app-" followed by eight random characters.
            String cacheBuster = "android-app-" + StringUtils.randomString(8);
            return AudioUrlUtils.appendParameters(cleanUrl, new String[]{"d=" + cacheBuster});
        }
        return url;
    }
}
