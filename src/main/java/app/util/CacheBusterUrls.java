package app.util;

import app.common.AudioUrlUtils;
import app.common.StringUtils;

import app.preferences.AppPreferences;

public final class CacheBusterUrls {

    public static final CacheBusterUrls instance = new CacheBusterUrls();

    private CacheBusterUrls() {
        // no-op
    }

    public final String addCacheBuster(String url) {
        ke.o_2.f(url, "url");
        if (ke.o_2.a(url, "about:blank")) {
            return url;
        }
        Boolean isCacheBusterEnabled = AppPreferences.isDevCacheBusterEnabled();
        ke.o_2.e(isCacheBusterEnabled, "getDevIsCacheBusterEnabled(...)");
        if (isCacheBusterEnabled) {
            String cleanUrl = AudioUrlUtils.instance.removeQueryParameter(url, "d");
            String cacheBuster = "android-app-" + StringUtils.randomString(8);
            return AudioUrlUtils.appendQueryParameters(cleanUrl, new String[]{"d=" + cacheBuster});
        }
        return url;
    }
}
