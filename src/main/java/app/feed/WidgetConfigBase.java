package app.feed;

import android.content.Context;

import app.preferences.AppPreferences;
import app.util2.NightModeUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base class with shared feed source and theme helpers for the RSS widget configuration.
 */
public abstract class WidgetConfigBase {
    private boolean lastDarkMode;

    public WidgetConfigBase() {
    }

    public Context context;

    private final String readFeedSource() {
        return AppPreferences.getWidgetConfigValueOrDefault("widget_config_feed_source", "");
    }

    private final void saveFeedSource(String value) {
        AppPreferences.setWidgetConfig("widget_config_feed_source", value);
    }

    public final Context getContext() {
        Context context = this.context;
        if (context != null) {
            return context;
        }
        Intrinsics.throwUninitializedPropertyAccessException("context");
        return null;
    }

    /**
     * @return all currently selected feed tags
     */
    protected final String[] getSelectedFeeds() {
        String[] tags = StringListParser.splitValues(readFeedSource());
        FeedRequest result = FeedSourceSelector.INSTANCE.resolveSelection(tags, getContext());
        if (result.isFlag()) {
            saveFeedSource(FeedSourceSelector.serializeList(result.getItems()));
        }
        return result.getTags();
    }

    /**
     * Returns the interval in milliseconds within which widget feeds should be downloaded.
     *
     * @return the interval in milliseconds
     */
    protected final int getUpdateIntervalMillis() {
        return 1000 * 60 * 5;
    }

    /**
     * Returns whether the system dark mode changed since the last check while the app follows the system setting.
     */
    protected final boolean hasDarkModeChanged() {
        boolean hasChanged = false;
        if (Intrinsics.areEqual(AppPreferences.getDarkModeCurrentSetting(), "dark_mode_system")) {
            boolean currentDarkMode = NightModeUtils.isSystemDarkModeOn(getContext());
            hasChanged = lastDarkMode != currentDarkMode;
            lastDarkMode = currentDarkMode;
        }
        return hasChanged;
    }
}
