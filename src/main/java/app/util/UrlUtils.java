package app.util;

import android.net.Uri;
import android.util.Log;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.model.ArticleRef;

import app.util2.FeatureFlags;
import app.util2.StringUtils;

import app.preferences.AppPreferences;

/**
 * utility class for urls.
 *
 */
public abstract class UrlUtils {

    private static final String logTag = "o";

    private static String homeUrl;
    private static String accountUrl;
    private static String authenticateUrl;
    private static String logoutUrl;
    private static String plenigoAddUrl;
    private static String customerHost;
    private static String onboardingUrl;

    private static String findArticleMarker(String urlArgument) {
        String marker = null;

        if (!StringUtils.isEmpty(urlArgument)) {

            if (urlArgument.contains("-a-")) {
                marker = "-a-";
            } else if (urlArgument.contains("-fotostrecke-")) {
                marker = "-fotostrecke-";
            } else if (urlArgument.contains("-video-")) {
                marker = "-video-";
            } else if (urlArgument.contains("a-")) {
                marker = "a-";
            } else if (urlArgument.contains("fotostrecke-")) {
                marker = "fotostrecke-";
            } else if (urlArgument.contains("video-")) {
                marker = "video-";
            } else if (urlArgument.contains("d-")) {
                marker = "d-";
            }
        }

        return marker;
    }

    public static boolean hasHost(String url) {
        boolean isHome = false;
        if (!StringUtils.isEmpty(url)) {
            String host = Uri.parse(url).getHost();
            if (!StringUtils.isEmpty(host)) {
                isHome = true;
            }
        }

        return isHome;
    }

    /**
     * method which resolves a given url: it returns the url itself unless it is empty or
     * a miscellaneous url, otherwise the article url if that is usable, otherwise the
     * home url.
     *
     * @param article article to evaluate for an article url
     * @param url url
     * @return resolved.
     */
    public static String resolveUrl(ArticleRef article, String url) {
        String resolved, articleUrl;

        if (StringUtils.isEmpty(url) || isMiscellaneousUrl(url)) {
            articleUrl = article.getUrl();

            if (!StringUtils.isEmpty(articleUrl) && !isMiscellaneousUrl(articleUrl)) {
                resolved = articleUrl;
            } else {
                resolved = getHomeUrl();
            }
        } else {
            resolved = url;
        }

        return resolved;
    }

    /**
     * method which clears the url cache.
     */
    public static void clearCache() {
        homeUrl = null;
        accountUrl = null;
        authenticateUrl = null;
        logoutUrl = null;
        plenigoAddUrl = null;
        customerHost = null;
        onboardingUrl = null;
    }

    /**
     * method which checks if the given url equals the article url pattern.
     *
     * @param url url
     * @return true, if the given url is an article url.
     */
    private static boolean isArticleUrl(String url) {
        boolean result = false;
        if (url != null) {

            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            } else if (url.contains("#")) {
                url = url.substring(0, url.indexOf("#"));
            }

            String urlSplit[] = url.split("/");
            if (urlSplit.length > 1) {
                String last = urlSplit[urlSplit.length - 1];

                boolean hasArticleInfix = last.contains("-a-");
                boolean hasGalleryInfix = last.contains("-fotostrecke-");
                boolean hasVideoInfix = last.contains("-video-");
                boolean startsAsArticle = last.startsWith("a-");
                boolean startsAsGallery = last.startsWith("fotostrecke-");
                boolean startsAsVideo = last.startsWith("video-");

                boolean standardMarker = hasArticleInfix | hasGalleryInfix | hasVideoInfix | startsAsArticle | startsAsGallery | startsAsVideo;
                boolean dArticle = last.startsWith("d-");

                boolean hasSlug = dArticle | standardMarker;

                // check if the host is the home host and the last path segment has one
                // of the article patterns.
                if (isHomeHost(url) && hasSlug) {
                    result = true;
                } else if (isOutbrainUrl(url)) {
                    result = true;
                } else if (ArticleUrlMatcher.matches(url)) {
                    result = true;
                } else if (isVoucherUrl(url)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * method which checks if the given url is a subfolder of the home page, excluding
     * the shop.
     *
     * @param url url
     * @return true, if the given url should open a channel.
     */
    private static boolean isChannelUrl(String url) {
        // check also that the shop url is excluded from this calculation.
        String shopUrl = toAbsoluteUrl(MainApplication.getInstance().getProperty("home_url_subscription_shop_route"));
        boolean isShopUrl = (url != null) && url.toLowerCase().equals(shopUrl);

        return isHomeHost(url) && !isArticleUrl(url) && !isShopUrl;
    }

    /**
     * method which checks if the given url is the account management url.
     *
     * @param url url
     * @return true, if the given url should open the account management.
     */
    public static boolean isAccountUrl(String url) {
        boolean result = false;
        if (!StringUtils.isEmpty(url)) {
            String urlHost = Uri.parse(url).getHost();

            String accountHost = getCustomerHost();

            // check if host equals account host
            if (urlHost != null && urlHost.toLowerCase().endsWith(accountHost.toLowerCase())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * method which checks if the given url points to the home host.
     *
     * @param url url
     * @return true if url is pointing to home url
     */
    public static boolean isHomeHost(String url) {
        boolean result = false;

        if (url != null) {
            String urlHost = Uri.parse(url).getHost();
            if (urlHost != null) {
                result = getHomeHost().equalsIgnoreCase(urlHost);
            }
        }

        return result;
    }

    /**
     * method which checks if the given url is the home url.
     *
     * @param url url
     * @return true, if the given url should open the startpage of the app.
     */
    private static boolean isHomeUrl(String url) {
        return (null != url) && (url.equals(getHomeUrl()) || (url + "/").equals(getHomeUrl()) || url.equals(getHomeUrl() + "#"));
    }

    /**
     * method which checks if the given url equals the article url pattern with the
     * issue context.
     *
     * @param url url
     * @return true, if the given url is an issue article url.
     */
    private static boolean isIssueArticleUrl(String url) {
        if (isArticleUrl(url)) {
            if (url.contains("context=issue")) {
                return true;
            }
        }

        return false;
    }

    /**
     * method which checks if the given url is a mailto url.
     *
     * @param url url
     * @return true, if the given url is a mailto url, false otherwise
     */
    public static boolean isMailtoUrl(String url) {
        if (!StringUtils.isEmpty(url)) {
            try {
                String scheme = Uri.parse(url).getScheme();
                if (scheme.equalsIgnoreCase("mailto")) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(logTag, "Exception when attempting to check for mailto scheme: " + url);
            }
        }
        return false;
    }

    /**
     * method which checks if the given url is a miscellaneous url.
     *
     * @param url url
     * @return true, if the given url is a miscellaneous url, false otherwise
     */
    public static boolean isMiscellaneousUrl(String url) {
        return classifyUrl(url, false) == ContentType.MISCELLANEOUS;
    }

    /**
     * @param url url
     * @return true, if the url is from Outbrain.
     */
    public static boolean isOutbrainUrl(String url) {
        boolean result = false;
        if (url != null) {
            String urlHost = Uri.parse(url).getHost();

            if (urlHost != null && urlHost.toLowerCase().endsWith("traffic.outbrain.com".toLowerCase())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * subscription shop urls are not recognized.
     *
     * @param url url
     * @return false
     */
    public static boolean isSubscriptionShopUrl(String url) {
        return false;
    }

    /**
     * @param url url
     * @return true, if url represents a voucher.
     */
    private static boolean isVoucherUrl(String url) {
        if (isHomeHost(url)) {
            String urlSplit[] = url.split(getHomeHost());
            if (urlSplit.length > 1) {
                String afterHost = urlSplit[1];
                if (afterHost != null) {
                    return afterHost.toLowerCase().startsWith("/gutscheine");
                }
            }
        }

        return false;
    }

    /**
     * method which checks if the given url is an absolute url, if not it converts to an
     * absolute url.
     *
     * @param url url
     * @return url
     */
    public static String toAbsoluteUrl(String url) {
        String result = url;
        if (StringUtils.isEmpty(url)) {
            result = url;
        } else {
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.startsWith("https://") || lowerUrl.startsWith("http://")) {
                result = url;
            } else {

                boolean hasDoubleSlash;

                hasDoubleSlash = getHomeUrl().endsWith("/") && url.startsWith("/");

                result = getHomeUrl().substring(0, (getHomeUrl().length()) - (hasDoubleSlash ? 1 : 0)) + url;
            }
        }
        return result;
    }

    public static boolean hostMatches(String url, String host) {
        if (url != null) {
            String urlHost = Uri.parse(url).getHost();
            return host.equalsIgnoreCase(urlHost);
        }

        return false;
    }

    public static String getAccountUrl() {
        if (accountUrl == null) {
            accountUrl = getHomeUrl() + MainApplication.getInstance().getProperty("account_menu_relative_url");
        }
        return accountUrl;
    }

    public static String getTitleForUrl(String url) {
        StringBuilder title = new StringBuilder(MainApplication.getInstance().getApplicationContext().getString(R.string.social_media_title_fallback));

        String slug = getSlugFromUrl(url);

        if (!StringUtils.isEmpty(slug)) {
            title.append(" ");
            title.append(slug);
        }

        if (isArticleUrl(url)) {
            String marker;
            try {
                marker = findArticleMarker(url);

                if (!StringUtils.isEmpty(marker)) {
                    String urlParts[] = url.split(marker);
                    String beforeMarker = urlParts[0]; // e.g. /buch-kritik/auf-dem-highway-der-sonne (frame)
                    if (!beforeMarker.endsWith("/")) {
                        String pathSegments[] = beforeMarker.split("/"); // auf-dem-highway-der-sonne
                        String lastSegment = pathSegments[pathSegments.length - 1];
                        lastSegment = lastSegment.replaceAll("-", " ");
                        String capitalized = lastSegment.substring(0, 1).toUpperCase() + lastSegment.substring(1);

                        title = new StringBuilder(capitalized);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "error trying to extract title from url: " + url);
            }
        }

        return title.toString();
    }

    public static String getSlugFromUrl(String url) {
        String slug = "";

        if (url != null) {
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            } else if (url.contains("#")) {
                url = url.substring(0, url.indexOf("#"));
            }

            String urlSplit[] = url.split("/");
            if (urlSplit.length > 1) {
                String last = urlSplit[urlSplit.length - 1];
                String marker = findArticleMarker(last);
                if (!StringUtils.isEmpty(marker)) {
                    slug = last.substring(last.indexOf(marker) + marker.length());
                    if (slug.contains(".")) {
                        slug = slug.substring(0, slug.indexOf("."));
                    }
                }
            }
        }

        return slug;
    }

    public static String getAutoCurrentEntriesUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("android_auto_current_entries_relative_url");
    }

    public static String getAutoTtsArticlesUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("android_auto_current_tts_articles_relative_url");
    }

    public static String getAutoLatestIssuesUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("android_auto_latest_issues");
    }

    public static String getAutoPeriodicalsUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("android_auto_periodicals_relative_url");
    }

    public static String getAutoPeriodicalVolumesUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("android_auto_periodicals_volumes_issues_relative_url");
    }

    public static String getAutoPodcastsUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("android_auto_podcasts_relative_url");
    }

    public static String getAutoSingleIssueUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("android_auto_single_issue_relative_url");
    }

    public static String stripQuery(String url) {
        if (url != null && url.contains("?")) {
            String parts[] = url.split("\\?");

            return parts[0];
        } else if(url != null && url.contains("#")) {
            String parts[] = url.split("#");

            return parts[0];
        }
        return url;
    }

    /**
     * @return the url without query, fragment and trailing slash, as a Uri with a lower case scheme, for comparing pages.
     */
    public static Uri normalizeUrl(String url) {
        String pageUrl = url != null ? stripQuery(url) : "";
        if (pageUrl.endsWith("/")) {
            pageUrl = pageUrl.substring(0, pageUrl.length() - 1);
        }
        return Uri.parse(pageUrl).normalizeScheme();
    }

    public static ContentType classifyUrl(String url, boolean ignoreHomeAndLandingUrls) {
        String cleanUrl = stripQuery(url);
        // check if url is home-url
        if (ignoreHomeAndLandingUrls && isHomeUrl(cleanUrl)) {
            return ContentType.CENTER;
        }

        // check if the url is a subpath of the center url
        if (ignoreHomeAndLandingUrls && HomeUrls.isInternalUrl(getHomeUrl(), cleanUrl)) {
            return ContentType.LANDING;
        }

        // check if url is account-url
        if (getAccountUrl().equalsIgnoreCase(cleanUrl) || isAccountUrl(cleanUrl)) {
            return ContentType.ACCOUNT;
        }

        // check if url is an issue article url
        if (isIssueArticleUrl(url)) {
            return ContentType.ISSUE_ARTICLE;
        }

        // check if url is article url
        if (isArticleUrl(cleanUrl)) {
            return ContentType.ARTICLE;
        }

        // check if url is onboarding url
        if (cleanUrl != null && cleanUrl.startsWith(getOnboardingUrl())) {
            return ContentType.ONBOARDING;
        }

        // check if url is channel url
        if (isChannelUrl(cleanUrl)) {
            return ContentType.CHANNEL;
        }

        // check if url is subscription shop url
        if (isSubscriptionShopUrl(cleanUrl)) {
            return ContentType.SUBSCRIPTION_SHOP;
        }

        return ContentType.MISCELLANEOUS;
    }

    public static String getAuthenticateUrl() {
        if (authenticateUrl == null) {
            authenticateUrl = getCustomerBaseUrl() + MainApplication.getInstance().getProperty("customer_management_authenticate_relative_url");
        }
        return authenticateUrl;
    }

    public static String getCustomerBaseUrl() {
        if (FeatureFlags.isDebugBuild(MainApplication.getInstance())) {
            String customManagementUrl = "";
            if (!StringUtils.isEmpty(customManagementUrl)) {
                return customManagementUrl;
            }
        }

        String devCmBaseUrl = AppPreferences.getDevCmBaseUrl();
        if (!StringUtils.isEmpty(devCmBaseUrl)) {
            return devCmBaseUrl;
        }

        return MainApplication.getInstance().getProperty("customer_management_base_url");
    }

    private static String getCustomerHost() {
        if (customerHost != null) {
            return customerHost;
        }

        if (FeatureFlags.isDebugBuild(MainApplication.getInstance())) {
            String customManagementUrl = "";
            if (!StringUtils.isEmpty(customManagementUrl)) {
                Uri cmUri = Uri.parse(customManagementUrl);
                customerHost = cmUri.getHost();
                return customerHost;
            }
        }

        String devCmBaseUrl = AppPreferences.getDevCmBaseUrl();

        if (!StringUtils.isEmpty(devCmBaseUrl)) {
            Uri cmUri = Uri.parse(devCmBaseUrl);
            customerHost = cmUri.getHost();

            return customerHost;
        } else {

            Uri cmUri = Uri.parse(MainApplication.getInstance().getProperty("customer_management_base_url"));
            customerHost = cmUri.getHost();
            return customerHost;
        }
    }

    public static String getLogoutUrl() {
        if (logoutUrl == null) {
            logoutUrl = getCustomerBaseUrl() + MainApplication.getInstance().getProperty("customer_management_logout_relative_url");
        }
        return logoutUrl;
    }

    public static String getPlenigoAddUrl() {
        if (plenigoAddUrl == null) {
            plenigoAddUrl = getCustomerBaseUrl() + MainApplication.getInstance().getProperty("customer_management_plenigo_add_endpoint");
        }
        return plenigoAddUrl;
    }

    private static String getHomeHost() {
        return Uri.parse(getHomeUrl()).getHost();
    }

    public static String getHomeUrl() {
        if (FeatureFlags.isDebugBuild(MainApplication.getInstance())) {
            String homeUrlFlavor = "";
            if (!StringUtils.isEmpty(homeUrlFlavor)) {
                return homeUrlFlavor;
            }
        }

        String devHomeUrl = AppPreferences.getDevHomeUrl();

        if (!StringUtils.isEmpty(devHomeUrl)) {
            return devHomeUrl;
        } else {
            if (homeUrl == null) {
                homeUrl = MainApplication.getInstance().getProperty("home_url");
            }
            return homeUrl;
        }
    }

    public static String getOnboardingUrl() {
        if (onboardingUrl == null) {
            onboardingUrl = getHomeUrl() + MainApplication.getInstance().getProperty("onboarding_relative_url");
        }

        return onboardingUrl;
    }

    public static String getLastPathSegment(String url) {
        String pathEnding = url;

        if (!StringUtils.isEmpty(url)) {
            try {

                if (url.contains("/")) {
                    String pathParts[] = url.split("/");
                    // e.g. select lowest part, like 608285cd-b0be-455f-83ec-0d963bd71b31.mp3
                    pathEnding = pathParts[pathParts.length - 1];
                }

                if (pathEnding.contains(".")) {
                    pathEnding = pathEnding.split("\\.")[0];
                }

            } catch (Exception e) {
                Log.e(logTag, "error getting path ending for url " + url + ", " + e);
            }
        }

        return pathEnding;
    }

    public static String getPlaylistSyncUrl() {
        return getHomeUrl() + MainApplication.getInstance().getProperty("playlist_sync");
    }

    public static String resolveHomeUrl(ArticleRef article) {
        return resolveUrl(article, null);
    }
}
