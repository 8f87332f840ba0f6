package app.util;

public final class FeatureToggles {
    public static final FeatureToggles instance = new FeatureToggles();

    private FeatureToggles() {
        // Private constructor to prevent instantiation
    }

    public static final boolean isEnabled() {
        return false;
    }

    public static final void doNothing() {
        // no-op
    }

    /** the developer SSL override of the downloads: off in this build, like doNothing() */
    public static final void applyDebugSettings() {
        doNothing();
    }
}
