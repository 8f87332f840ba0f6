package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapTinter {

    public static final BitmapTinter INSTANCE = new BitmapTinter();

    private BitmapTinter() {}

    private static final Map<Integer, Double> luminanceCache = new LinkedHashMap<>();

    /**
     * Applies the appropriate status bar icon color based on the given replBarColor.
     *
     * @param activity   The activity whose status bar to modify.
     * @param replBarColor The status bar background color, used to determine the icon color.
     */
    public static void applyStatusBarStyle(final Activity activity, @ColorInt final int replBarColor) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        final double whiteLuminance = INSTANCE.relativeLuminance(Color.WHITE);
        final double replLuminance = INSTANCE.relativeLuminance(replBarColor);

        // Calculate contrast ratio
        final double contrastRatio = (whiteLuminance + 0.05) / (replLuminance + 0.05);

        if (contrastRatio < 3.1) {
            INSTANCE.setLightStatusBar(activity);
        } else {
            INSTANCE.clearLightStatusBar(activity);
        }
    }

    /**
     * Sets dark status bar icons (for light backgrounds)
     */
    private void setLightStatusBar(@NonNull final Activity activity) {
        if (FeatureFlags.isApi30OrLater()) {
            final WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            int currentVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            currentVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(currentVisibility);
        }
    }

    /**
     * Sets light status bar icons (for dark backgrounds)
     */
    private void clearLightStatusBar(@NonNull final Activity activity) {
        if (FeatureFlags.isApi30OrLater()) {
            final WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            int currentVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            currentVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(currentVisibility);
        }
    }

    /**
     * Lightens the given base color by interpolating toward white.
     * <p>
     * This method blends the input color with white (255, 255, 255) by a fixed ratio to generate
     * a lighter version of the color.
     *
     * @param baseColor The original color to lighten in ARGB format.
     * @return A new lightened color in ARGB format.
     */
    private int lightenColor(final int baseColor) {
        final float lighten_factor = 0.8f;

        final int alpha = Color.alpha(baseColor);
        final int red   = (int) ((Color.red(baseColor) * lighten_factor / 255f + 0.2f) * 255f);
        final int green = (int) ((Color.green(baseColor) * lighten_factor / 255f + 0.2f) * 255f);
        final int blue  = (int) ((Color.blue(baseColor) * lighten_factor / 255f + 0.2f) * 255f);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Computes the relative luminance of a given color.
     * <p>
     * The relative luminance is calculated per WCAG guidelines by converting the RGB components
     * to a linear color space and then weighting them based on human perception of brightness.
     * <p>
     * This value can be used to determine whether black or white text would be more legible
     * on top of the background color.
     *
     * @param color The color to evaluate, in ARGB format.
     * @return A luminance value between 0.0 (dark) and 1.0 (light).
     */
    private double relativeLuminance(@ColorInt final int color) {
        if (luminanceCache.containsKey(color)) {
            return luminanceCache.get(color);
        }
        final double red = Color.red(color) / 255.0;
        final double green = Color.green(color) / 255.0;
        final double blue = Color.blue(color) / 255.0;

        final double lum =
            0.2126 * (red < 0.04045 ? red / 12.92 : Math.pow((red + 0.055) / 1.055, 2.4)) +
                0.7152 * (green < 0.04045 ? green / 12.92 : Math.pow((green + 0.055) / 1.055, 2.4)) +
                0.0722 * (blue < 0.04045 ? blue / 12.92 : Math.pow((blue + 0.055) / 1.055, 2.4));

        luminanceCache.put(color, lum);
        return  luminanceCache.get(color);
    }

    /**
     * Returns int array with two colors lightened from replBarColor,
     * plus the original replBarColor as third element.
     * Order: lightened once, lightened twice, original replBarColor
     */
    public static int[] getContrastColors(@ColorInt final int replBarColor) {
        final int[] colors = new int[3];
        colors[0] = INSTANCE.lightenColor(replBarColor);
        colors[1] = INSTANCE.lightenColor(colors[0]);
        colors[2] = replBarColor;
        return colors;
    }

    /**
     * Tints the input bitmap using a color resolved from the current UI context.
     *
     * @param inputBitmap  The original bitmap to be tinted.
     * @param view         The view whose theme resolves the tint color.
     * @param colorSwatchId  The theme attribute holding the tint color.
     * @return             A new bitmap with the tint color applied.
     */
    public static Bitmap tintBitmap(
        final Bitmap inputBitmap,
        final View view,
        @AttrRes final int colorSwatchId) {
        Intrinsics.checkNotNullParameter(inputBitmap, "inputBitmap");
        Intrinsics.checkNotNullParameter(view, "view");
        final int tintColor = MaterialColors.getColor(
            view,
            colorSwatchId
        );
        final Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));

        final int width = inputBitmap.getWidth();
        final int height = inputBitmap.getHeight();
        final Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(inputBitmap, null, new Rect(0, 0, width, height), paint);

        return resultBitmap;
    }

    public static Bitmap tint(final Bitmap inputBitmap, final View view, @AttrRes final int colorSwatchId) {
        return tintBitmap(inputBitmap, view, colorSwatchId);
    }

    /**
     * Gives the status and navigation bar the given colour, and the status bar icons the contrasting one.
     */
    public static void tintSystemBars(final Activity activity, @ColorInt final int replBarColor) {
        activity.getWindow().setStatusBarColor(replBarColor);
        activity.getWindow().setNavigationBarColor(replBarColor);
        applyStatusBarStyle(activity, replBarColor);
    }

    public static Drawable getTintedDrawable(
        @DrawableRes final int drawable_res_id,
        @AttrRes final int color_res_id,
        @NonNull final Context context
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        final Drawable original = ContextCompat.getDrawable(context, drawable_res_id);
        Intrinsics.checkNotNull(original);
        final Drawable tintedDrawable = original.mutate();

        final int color_val = MaterialColors.getColor(context, color_res_id, "");

        tintedDrawable.setColorFilter(new PorterDuffColorFilter(color_val, PorterDuff.Mode.SRC_IN));

        return tintedDrawable;
    }

    public static void tintProgressBar(final ProgressBar bar, @AttrRes final int colorSwatchId) {

        if (null != bar) {
            final int tint = MaterialColors.getColor(bar, colorSwatchId);
            if (null != bar.getIndeterminateDrawable()) {
                bar.getIndeterminateDrawable().setColorFilter(
                    new PorterDuffColorFilter(
                        tint,
                        PorterDuff.Mode.MULTIPLY
                    )
                );
            }
        }
    }
}
