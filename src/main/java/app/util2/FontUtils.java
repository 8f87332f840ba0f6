package app.util2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, created once per asset path. A font missing from the assets
 * gives the default typeface instead of failing the screen that asked for it.
 */
public final class FontUtils {

    public static final FontUtils INSTANCE = new FontUtils();

    private static final String TAG = "FontUtils";

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private FontUtils() {}

    public static synchronized Typeface getTypeface(final Context context, final String path) {
        Typeface typeface = CACHE.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (RuntimeException e) {
                Log.w(TAG, "font " + path + " not found in the assets");
                typeface = Typeface.DEFAULT;
            }
            CACHE.put(path, typeface);
        }
        return typeface;
    }

    public static Typeface loadTypeface(final Context context, final String path) {
        return getTypeface(context, path);
    }
}
