package app.util;

import android.net.Uri;

import de.tordevo.android.app.spon.application.MainApplication;

/**
 * Urls derived from the home url: landing pages below it and the issue list of the magazine sheet.
 */
public final class HomeUrls {

    private HomeUrls() {
        // no-op
    }

    /**
     * @return true, if url is on the host of homeUrl and at or below its path.
     */
    public static boolean isInternalUrl(String homeUrl, String url) {
        if (homeUrl == null || url == null) {
            return false;
        }
        Uri home = Uri.parse(homeUrl);
        Uri target = Uri.parse(url);
        if (home.getHost() == null || !home.getHost().equalsIgnoreCase(target.getHost())) {
            return false;
        }
        String homePath = home.getPath() != null ? home.getPath() : "";
        String path = target.getPath() != null ? target.getPath() : "";
        if (!homePath.endsWith("/")) {
            homePath = homePath + "/";
        }
        return (path.endsWith("/") ? path : path + "/").startsWith(homePath);
    }

    /**
     * @return the issue list page shown in the magazine sheet, relative to homeUrl
     *         (property issues_drawer_relative_url).
     */
    public static String issuesDrawerUrl(String homeUrl) {
        String relativeUrl = MainApplication.getInstance().getProperty("issues_drawer_relative_url");
        if (relativeUrl == null) {
            return homeUrl;
        }
        boolean doubleSlash = homeUrl.endsWith("/") && relativeUrl.startsWith("/");
        return (doubleSlash ? homeUrl.substring(0, homeUrl.length() - 1) : homeUrl) + relativeUrl;
    }
}
