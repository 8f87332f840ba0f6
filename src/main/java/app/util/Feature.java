package app.util;

/**
 * Features of the app that FeatureFlags.isEnabled switches on or off.
 */
public enum Feature {
    OPEN_OR_NAVIGATE_TO_UI,
    AUDIO,
    DOWNLOAD_PUBLICATION
}
