package app.util;

import android.net.Uri;

/**
 * Article urls that UrlUtils.isArticleUrl does not see on the home host itself: an article
 * slug (the same markers) on a sub domain of the home host.
 */
public final class ArticleUrlMatcher {

    private static final String[] SLUG_MARKERS = {"-a-", "-fotostrecke-", "-video-", "a-", "fotostrecke-", "video-", "d-"};

    private ArticleUrlMatcher() {
        // no-op
    }

    public static boolean matches(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String homeHost = Uri.parse(UrlUtils.getHomeUrl()).getHost();
        if (host == null || homeHost == null || !host.toLowerCase().endsWith("." + homeHost.toLowerCase())) {
            return false;
        }
        String last = uri.getLastPathSegment();
        if (last == null) {
            return false;
        }
        for (String marker : SLUG_MARKERS) {
            if (marker.startsWith("-") ? last.contains(marker) : last.startsWith(marker)) {
                return true;
            }
        }
        return false;
    }
}
