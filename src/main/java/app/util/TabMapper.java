package app.util;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import webui.WebViewInstance;

/**
 * Start url and landing page tracking parameter of each top level tab. Tab 1 shows the home url;
 * tabs 2 to 5 show the pages named by the properties tab_0N_relative_url. A tab's tracking
 * parameter ("name=value", property tab_0N_tracking_param) marks loads of its landing page.
 * The toolbar logo is a drawable; no section of the site has a logo of its own yet, so every url
 * gets the default one.
 */
public final class TabMapper {

    private TabMapper() {
        // no-op
    }

    private static String tabProperty(WebViewInstance instance, String suffix) {
        return MainApplication.getInstance().getProperty("tab_0" + instance.getIndex() + "_" + suffix);
    }

    public static String getInstanceUrl(WebViewInstance instance) {
        if (instance == WebViewInstance.TOP_LEVEL_WEB_VIEW_01) {
            return UrlUtils.getHomeUrl();
        }
        if (!instance.isTopLevel()) {
            return "about:blank";
        }
        String relativeUrl = tabProperty(instance, "relative_url");
        return relativeUrl != null ? UrlUtils.toAbsoluteUrl(relativeUrl) : UrlUtils.getHomeUrl();
    }

    /**
     * @return the tab whose start url is url, or the lower level WebView when no tab has it.
     */
    public static WebViewInstance getInstanceForUrl(String url) {
        if (url != null) {
            String trimmedUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            for (WebViewInstance instance : WebViewInstance.values()) {
                if (instance.isTopLevel()) {
                    String instanceUrl = getInstanceUrl(instance);
                    if (instanceUrl.equals(url) || instanceUrl.equals(trimmedUrl + "/") || instanceUrl.equals(trimmedUrl)) {
                        return instance;
                    }
                }
            }
        }
        return WebViewInstance.LOWER_LEVEL_WEB_VIEW;
    }

    public static String getLandingPageTrackingParamByWebViewInstance(WebViewInstance instance) {
        return instance.isTopLevel() ? tabProperty(instance, "tracking_param") : null;
    }

    public static boolean containsTrackingParameter(String url) {
        if (url == null) {
            return false;
        }
        for (WebViewInstance instance : WebViewInstance.values()) {
            String trackingParam = getLandingPageTrackingParamByWebViewInstance(instance);
            if (trackingParam != null && url.contains(trackingParam)) {
                return true;
            }
        }
        return false;
    }

    public static int getLogoRes(String url) {
        return R.drawable.web_util_toolbar_logo_default;
    }

    public static boolean isDefaultLogo(int logoRes) {
        return logoRes == R.drawable.web_util_toolbar_logo_default;
    }
}
