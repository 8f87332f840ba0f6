package app.util;

import app.preferences.AppPreferences;

/**
 * The font size the page asks for through the bridge: the stored one, or the default until the
 * user has chosen one.
 */
public final class FontSizeManager {

    /** text zoom of a WebView that was never changed */
    public static final String DEFAULT_FONT_SIZE = "100";

    private FontSizeManager() {
        // no-op
    }

    public static String currentFontSize() {
        String fontSize = AppPreferences.getFontSize();
        return fontSize != null ? fontSize : DEFAULT_FONT_SIZE;
    }
}
