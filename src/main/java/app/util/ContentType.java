package app.util;

/**
 * Kind of page a url points to, as UrlUtils.classifyUrl tells it (in the order it checks them).
 */
public enum ContentType {
    CENTER,
    LANDING,
    ACCOUNT,
    ISSUE_ARTICLE,
    ARTICLE,
    ONBOARDING,
    CHANNEL,
    SUBSCRIPTION_SHOP,
    MISCELLANEOUS
}
