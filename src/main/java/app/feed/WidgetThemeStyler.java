/*
 * Chooses colors, alphas and visibilities for home-screen widget RemoteViews from a
 * WidgetColorScheme, reading color strings and alpha integers from the application's resources and
 * parsing them with Color.parseColor. applyLargeWidgetTheme and applySmallWidgetTheme style a
 * widget's frame: background and header images, header icons, status text, and progress and
 * separator views. applyItemColors and applyHeadlineColors color the text of one list item or one
 * headline. Only the CLASSIC scheme consults night mode, and it checks night mode again on every
 * call; the other schemes use fixed resources. Every public method is static and only records
 * setInt or setViewVisibility actions on the RemoteViews passed in, which take effect once those
 * views are applied.
 */
package app.feed;

import android.graphics.Color;
import android.widget.RemoteViews;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.widget.large.WidgetDisplayMode;

import kotlin.NoWhenBranchMatchedException;

import app.util2.NightModeUtils;

public final class WidgetThemeStyler {

    /**
     * The single shared instance; the static methods call the private applyLargeFallbackColor
     * through it.
     */
    public static final WidgetThemeStyler INSTANCE = new WidgetThemeStyler();

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private WidgetThemeStyler() {
    }

    /**
     * Styles one item with isCached turned off: it passes mask 8, so applyThemeColorsDefault
     * replaces isCached with false and every scheme is restyled, not only CLASSIC.
     */
    public static final void applyDefaultItemColors(RemoteViews remoteViews, WidgetColorScheme backgroundTheme, WidgetDisplayMode displayMode) {
        applyThemeColorsDefault(remoteViews, backgroundTheme, displayMode, false, 8, null);
    }

    // Uses false for isCached when bit 8 of the mask is set.
    public static void applyThemeColorsDefault(RemoteViews remoteViews, WidgetColorScheme backgroundColorScheme, WidgetDisplayMode widgetDisplayMode, boolean isCached, int mask, Object marker) {
        // Only the value 8 is tested; a mask without it, such as 0 or 4, passes the caller's
        // isCached through unchanged. Example: isCached true with mask 8 ends as false, with mask
        // 0 stays true.
        if ((mask & 8) != 0) {
            isCached = false;
        }
        applyItemColors(remoteViews, backgroundColorScheme, widgetDisplayMode, isCached);
    }

    /**
     * Colors the text of one list item. LARGE mode skips text coloring and only tints the corner
     * fallback image; any other mode picks three colors for the scheme, sets them, then tints the
     * fallback too. A null backgroundTheme outside LARGE throws NullPointerException at the
     * switch, unless the isCached check below returns first.
     */
    public static final void applyItemColors(RemoteViews rv, WidgetColorScheme backgroundTheme, WidgetDisplayMode imageSize, boolean isCached) {
        if (imageSize == WidgetDisplayMode.LARGE) {
            INSTANCE.applyLargeFallbackColor(rv);
        } else {
            // Only the classic theme is restyled when isCached is set.
            if (isCached && backgroundTheme != WidgetColorScheme.CLASSIC) {
                // Returning here also skips the fallback tint, so a non-classic cached item keeps
                // whatever colors its views already had. Example: MILKGLASS, mode NONE, isCached
                // true leaves the views untouched.
                return;
            }
            int headlineColor;
            int metaColor;
            int upperHeadlineTextColor;
            switch (backgroundTheme) {
                case CLASSIC:
                    MainApplication mainApplication = MainApplication.getInstance();
                    // Only CLASSIC reads night mode; each of its three colors comes from the
                    // night_ resource in night mode and from the plain one otherwise.
                    boolean nightMode = NightModeUtils.isNightMode(mainApplication);
                    String upperHeadlineTextColorStr =
                            MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_upper_headline_color : R.string.widget_classic_upper_headline_color);
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, and that exception leaves this method before any view is colored.
                    upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr);

                    String headlineTextColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_text_color : R.string.widget_classic_text_color);
                    headlineColor = Color.parseColor(headlineTextColorStr);

                    String metaTextColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_meta_text_color : R.string.widget_classic_meta_text_color);
                    metaColor = Color.parseColor(metaTextColorStr);
                    break;
                case MILKGLASS:
                    String upperHeadlineTextColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_upper_headline_color);
                    upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr2);

                    String headlineTextColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_text_color);
                    headlineColor = Color.parseColor(headlineTextColorStr2);

                    String metaTextColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_meta_text_color);
                    metaColor = Color.parseColor(metaTextColorStr2);
                    break;
                case TRANSPARENT:
                    String upperHeadlineTextColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_upper_headline_color);
                    upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr3);

                    String headlineTextColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_text_color);
                    headlineColor = Color.parseColor(headlineTextColorStr3);

                    String metaTextColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_meta_text_color);
                    metaColor = Color.parseColor(metaTextColorStr3);
                    break;
                case SHADED:
                    String headlineTextColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_text_color);

                    headlineColor = Color.parseColor(headlineTextColorStr4);

                    String upperHeadlineTextColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_upper_headline_color);
                    upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr4);

                    String metaTextColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_meta_text_color);
                    metaColor = Color.parseColor(metaTextColorStr4);
                    break;
                default:
                    // Reached only by a scheme constant without a case above; a new
                    // WidgetColorScheme constant needs a case here and in the other three
                    // switches, or styling with it throws.
                    throw new NoWhenBranchMatchedException();
            }
            rv.setInt(R.id.news_upper_headline, "setTextColor", upperHeadlineTextColor);
            // NONE mode colors the mm-prefixed headline and meta views, any other non-LARGE mode
            // the news-prefixed ones; the upper headline id is the same in both.
            rv.setInt(imageSize == WidgetDisplayMode.NONE ? R.id.mmTextNewsHeadline : R.id.newsTextHeadline, "setTextColor", headlineColor);
            rv.setInt(imageSize == WidgetDisplayMode.NONE ? R.id.mmTextNewsMeta : R.id.newsTextMeta, "setTextColor", metaColor);
            // Runs after the text colors for every scheme, so the fallback image uses the classic
            // background even when another scheme is active.
            INSTANCE.applyLargeFallbackColor(rv);
        }
    }

    /**
     * Styles the large widget's frame. Each case assigns all eleven locals before the shared
     * setter block; Java's definite-assignment check enforces this, so adding a value means
     * assigning it in every case. Resource lookups and parsing happen before any setter runs, so a
     * bad color string leaves the views unchanged.
     */
    public static final void applyLargeWidgetTheme(RemoteViews rv, WidgetColorScheme backgroundTheme) {
        int headerBackgroundColor;
        int backgroundAlpha;
        int headerAlpha;
        int textColor;
        int headerIconColor;
        int largeSeparatorVisibility;
        int nightLargeSeparatorVisibility;
        int listProgressVisibility;
        int nightListProgressVisibility;
        int headerProgressVisibility;
        int backgroundColor;

        switch (backgroundTheme) {
            case CLASSIC:
                MainApplication mainApplication = MainApplication.getInstance();
                boolean nightMode = NightModeUtils.isNightMode(mainApplication);

                // 255 is the top of the 0 to 255 image alpha range, so the classic background and
                // header are fully opaque.
                backgroundAlpha = 255;
                headerAlpha = 255;
                // Visibility values are View constants: 8 is GONE and 0 is VISIBLE.
                headerProgressVisibility = 8;
                String backgroundColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_background : R.string.widget_classic_background);
                backgroundColor = Color.parseColor(backgroundColorStr);

                String headerBackgroundColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_header_background : R.string.widget_classic_header_background);
                headerBackgroundColor = Color.parseColor(headerBackgroundColorStr);

                // CLASSIC and MILKGLASS color the empty and error text with their text_color
                // resources, TRANSPARENT and SHADED with busy_text_color ones.
                String textColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_text_color : R.string.widget_classic_text_color);
                textColor = Color.parseColor(textColorStr);

                String headerIconColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_header_icon_color : R.string.widget_classic_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr);

                // The day and night views are toggled as pairs so exactly one list progress view
                // and one separator show. Example: nightMode true gives widgetProgress 8 and
                // nightWidgetProgress 0; false gives 0 and 8.
                listProgressVisibility = nightMode ? 8 : 0;
                nightListProgressVisibility = nightMode ? 0 : 8;
                largeSeparatorVisibility = nightMode ? 8 : 0;
                nightLargeSeparatorVisibility = nightMode ? 0 : 8;
                break;
            case MILKGLASS:
                largeSeparatorVisibility = 8;
                // Evaluates to 8, so milk glass hides both separators.
                nightLargeSeparatorVisibility = (8 | 0 | 0) ^ 0;
                // The header alpha comes from an integer resource, while the body alpha below is
                // fixed at 128, about half opacity.
                headerAlpha = MainApplication.getInstance().getResources().getInteger(R.integer.widget_milkglass_header_alpha);

                String backgroundColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_background);
                backgroundColor = Color.parseColor(backgroundColorStr2);

                String headerBackgroundColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_header_background);
                headerBackgroundColor = Color.parseColor(headerBackgroundColorStr2);

                String textColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_text_color);
                textColor = Color.parseColor(textColorStr2);

                String headerIconColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr2);

                backgroundAlpha = 128;
                headerProgressVisibility = 8;
                // Milk glass always shows the day list progress view, whatever night mode is.
                listProgressVisibility = 0;
                nightListProgressVisibility = 8;
                break;
            case TRANSPARENT:
                largeSeparatorVisibility = 8;
                nightLargeSeparatorVisibility = (8 | 0) ^ 0;
                // With both alphas at 0 the background and header images are fully transparent,
                // and the header progress view is shown instead of either list progress view.
                headerAlpha = 0;
                listProgressVisibility = 8;
                nightListProgressVisibility = 8;
                backgroundAlpha = 0;
                headerProgressVisibility = 0;

                String backgroundColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_background);
                backgroundColor = Color.parseColor(backgroundColorStr3);

                // The header tint reuses the background color; at alpha 0 neither is visible.
                headerBackgroundColor = backgroundColor;
                String textColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_busy_text_color);
                textColor = Color.parseColor(textColorStr3);

                String headerIconColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr3);
                break;
            case SHADED:
                // Shaded hides every separator and list progress view and, like TRANSPARENT, shows
                // only the header progress view.
                nightLargeSeparatorVisibility = 8;
                largeSeparatorVisibility = 8;
                nightListProgressVisibility = 8;
                listProgressVisibility = 8;
                headerProgressVisibility = 0;
                headerAlpha = MainApplication.getInstance().getResources().getInteger(R.integer.widget_shaded_header_alpha);

                String backgroundColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_background);
                backgroundColor = Color.parseColor(backgroundColorStr4);

                String headerBackgroundColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_header_background);
                headerBackgroundColor = Color.parseColor(headerBackgroundColorStr4);

                String headerIconColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr4);

                String textColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_busy_text_color);
                textColor = Color.parseColor(textColorStr4);

                backgroundAlpha = 128;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // The three header icons share one tint.
        rv.setInt(R.id.widgetapparea, "setColorFilter", headerIconColor);
        rv.setInt(R.id.widgetrefresh, "setColorFilter", headerIconColor);
        rv.setInt(R.id.widgetsettings, "setColorFilter", headerIconColor);

        // setColorFilter and setImageAlpha are called by name when the views are applied, so these
        // ids must be views that have those methods in every layout this is used with.
        rv.setInt(R.id.widget_rounded_background_image, "setColorFilter", backgroundColor);
        rv.setInt(R.id.widget_rounded_background_image, "setImageAlpha", backgroundAlpha);

        rv.setInt(R.id.widget_header_rounded_background_image, "setColorFilter", headerBackgroundColor);
        rv.setInt(R.id.widget_header_rounded_background_image, "setImageAlpha", headerAlpha);

        rv.setInt(R.id.newsListEmpty, "setTextColor", textColor);
        rv.setInt(R.id.newsHeadlineError, "setTextColor", textColor);

        // All three progress views and both separators get a value on every call, so a visibility
        // set for an earlier scheme is always overwritten.
        rv.setViewVisibility(R.id.widgetProgress, listProgressVisibility);
        rv.setViewVisibility(R.id.nightWidgetProgress, nightListProgressVisibility);
        rv.setViewVisibility(R.id.widgetProgressShaded, headerProgressVisibility);

        rv.setViewVisibility(R.id.large_widget_header_separator, largeSeparatorVisibility);
        rv.setViewVisibility(R.id.night_large_widget_header_separator, nightLargeSeparatorVisibility);
    }

    /**
     * Colors a headline's upper headline, headline and meta text with the same per-scheme
     * resources as applyItemColors, but on the newsHeadline and newsMeta ids, with no display
     * mode, cached check or fallback tint. CLASSIC still follows night mode; a null scheme throws
     * NullPointerException at the switch.
     */
    public static final void applyHeadlineColors(RemoteViews rv, WidgetColorScheme backgroundTheme) {
        int headlineColor;
        int metaColor;
        int upperHeadlineTextColor;

        switch (backgroundTheme) {
            case CLASSIC:
                MainApplication mainApplication = MainApplication.getInstance();
                boolean nightMode = NightModeUtils.isNightMode(mainApplication);

                String upperHeadlineTextColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_upper_headline_color : R.string.widget_classic_upper_headline_color);
                upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr);

                String headlineTextColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_text_color : R.string.widget_classic_text_color);
                headlineColor = Color.parseColor(headlineTextColorStr);

                String metaTextColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_meta_text_color : R.string.widget_classic_meta_text_color);
                metaColor = Color.parseColor(metaTextColorStr);
                break;
            case MILKGLASS:
                String upperHeadlineTextColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_upper_headline_color);
                upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr2);

                String headlineTextColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_text_color);
                headlineColor = Color.parseColor(headlineTextColorStr2);

                String metaTextColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_meta_text_color);
                metaColor = Color.parseColor(metaTextColorStr2);
                break;
            case TRANSPARENT:
                String upperHeadlineTextColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_upper_headline_color);
                upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr3);

                String headlineTextColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_text_color);
                headlineColor = Color.parseColor(headlineTextColorStr3);

                String metaTextColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_meta_text_color);
                metaColor = Color.parseColor(metaTextColorStr3);
                break;
            case SHADED:
                String upperHeadlineTextColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_upper_headline_color);
                upperHeadlineTextColor = Color.parseColor(upperHeadlineTextColorStr4);

                String headlineTextColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_text_color);
                headlineColor = Color.parseColor(headlineTextColorStr4);

                String metaTextColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_meta_text_color);
                metaColor = Color.parseColor(metaTextColorStr4);
                break;
            default:
                // Same rule as the other switches: only a scheme without a case reaches this
                // throw.
                throw new NoWhenBranchMatchedException();
        }

        rv.setInt(R.id.news_upper_headline, "setTextColor", upperHeadlineTextColor);
        rv.setInt(R.id.newsHeadline, "setTextColor", headlineColor);
        rv.setInt(R.id.newsMeta, "setTextColor", metaColor);
    }

    /**
     * Styles the small widget's frame like applyLargeWidgetTheme, but with eight values and no
     * progress views. Each case assigns all eight before the setters run, so a parse failure
     * leaves the views unchanged.
     */
    public static final void applySmallWidgetTheme(RemoteViews rv, WidgetColorScheme backgroundTheme) {
        int headerIconColor;
        int headerBackgroundColor;
        int headerAlpha;
        int textColor;
        int backgroundColor;
        int backgroundAlpha;
        int smallWidgetSeparatorVisibility;
        int nightSmallWidgetSeparatorVisibility;

        switch (backgroundTheme) {
            case CLASSIC:
                MainApplication mainApplication = MainApplication.getInstance();
                boolean nightMode = NightModeUtils.isNightMode(mainApplication);
                backgroundAlpha = 255;
                headerAlpha = 255;

                // Same paired toggle as the large widget: exactly one separator shows, the night
                // one in night mode. Example: nightMode false gives 0 for the day separator and 8
                // for the night one.
                smallWidgetSeparatorVisibility = nightMode ? 8 : 0;
                nightSmallWidgetSeparatorVisibility = nightMode ? 0 : 8;
                String backgroundColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_background : R.string.widget_classic_background);
                backgroundColor = Color.parseColor(backgroundColorStr);

                String headerBackgroundColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_header_background : R.string.widget_classic_header_background);
                headerBackgroundColor = Color.parseColor(headerBackgroundColorStr);

                // All four schemes take the small widget's text color from a busy_text_color
                // resource, unlike the large widget where CLASSIC and MILKGLASS use text_color.
                String textColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_busy_text_color : R.string.widget_classic_busy_text_color);
                textColor = Color.parseColor(textColorStr);

                String headerIconColorStr = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_header_icon_color : R.string.widget_classic_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr);
                break;
            case MILKGLASS:
                nightSmallWidgetSeparatorVisibility = 8;
                // Evaluates to 8, so milk glass hides both separators.
                smallWidgetSeparatorVisibility = (8 | 0 | 0) ^ 0;
                backgroundAlpha = 128;

                // As in the large widget, milk glass reads its header alpha from a resource and
                // fixes the body alpha at 128.
                headerAlpha = MainApplication.getInstance().getResources().getInteger(R.integer.widget_milkglass_header_alpha);
                String backgroundColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_background);
                backgroundColor = Color.parseColor(backgroundColorStr2);

                String headerBackgroundColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_header_background);
                headerBackgroundColor = Color.parseColor(headerBackgroundColorStr2);

                String textColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_busy_text_color);
                textColor = Color.parseColor(textColorStr2);

                String headerIconColorStr2 = MainApplication.getInstance().getResources().getString(R.string.widget_milkglass_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr2);
                break;
            case TRANSPARENT:
                nightSmallWidgetSeparatorVisibility = 8;
                smallWidgetSeparatorVisibility = 8;
                headerAlpha = 0;

                String backgroundColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_background);
                backgroundColor = Color.parseColor(backgroundColorStr3);

                // As in the large widget, the header reuses the background color, and both alphas
                // are 0.
                headerBackgroundColor = backgroundColor;
                String textColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_busy_text_color);
                textColor = Color.parseColor(textColorStr3);

                backgroundAlpha = 0;
                String headerIconColorStr3 = MainApplication.getInstance().getResources().getString(R.string.widget_transparent_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr3);
                break;
            case SHADED:
                // Shaded hides both separators; its body alpha is 128 and its header alpha comes
                // from a resource.
                nightSmallWidgetSeparatorVisibility = 8;
                smallWidgetSeparatorVisibility = 8;
                backgroundAlpha = 128;
                headerAlpha = MainApplication.getInstance().getResources().getInteger(R.integer.widget_shaded_header_alpha);

                String backgroundColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_background);
                backgroundColor = Color.parseColor(backgroundColorStr4);

                String headerBackgroundColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_header_background);
                headerBackgroundColor = Color.parseColor(headerBackgroundColorStr4);

                String textColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_busy_text_color);
                textColor = Color.parseColor(textColorStr4);

                String headerIconColorStr4 = MainApplication.getInstance().getResources().getString(R.string.widget_shaded_header_icon_color);
                headerIconColor = Color.parseColor(headerIconColorStr4);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // The small header tints two icons, the app-area image and settings; the large header also
        // tints refresh.
        rv.setInt(R.id.widgetappareaimage, "setColorFilter", headerIconColor);
        rv.setInt(R.id.widgetsettings, "setColorFilter", headerIconColor);

        rv.setInt(R.id.widget_rounded_background_image, "setColorFilter", backgroundColor);
        rv.setInt(R.id.widget_rounded_background_image, "setImageAlpha", backgroundAlpha);

        rv.setInt(R.id.widget_header_rounded_background_image, "setColorFilter", headerBackgroundColor);
        rv.setInt(R.id.widget_header_rounded_background_image, "setImageAlpha", headerAlpha);

        // The empty text and the first headline share the busy text color, not the headline colors
        // applyHeadlineColors would set.
        rv.setInt(R.id.newsListEmpty_4_1, "setTextColor", textColor);
        rv.setInt(R.id.newsHeadline1, "setTextColor", textColor);

        // Both separators get a value on every call, so switching schemes never leaves a stale
        // separator showing.
        rv.setViewVisibility(R.id.small_widget_header_separator, smallWidgetSeparatorVisibility);
        rv.setViewVisibility(R.id.night_small_widget_header_separator, nightSmallWidgetSeparatorVisibility);
    }

    /**
     * Tints the corner fallback image with the classic background color, night or day variant,
     * whatever scheme is active. It is the only instance method, reached from the static code
     * through INSTANCE.
     */
    private final void applyLargeFallbackColor(RemoteViews rv) {
        MainApplication mainApplication = MainApplication.getInstance();
        boolean nightMode = NightModeUtils.isNightMode(mainApplication);
        // Night mode is checked again here rather than passed in from applyItemColors, so each
        // call reads it for itself.
        String string = MainApplication.getInstance().getResources().getString(nightMode ? R.string.night_widget_classic_background : R.string.widget_classic_background);
        rv.setInt(R.id.newImage_corners_fallback, "setColorFilter", Color.parseColor(string));
    }
}
