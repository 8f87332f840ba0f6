/*
 * Resolves drawable resources and loads them into image views, and decodes Base64 text into a
 * Bitmap. getDrawable resolves a resource against the context's theme. setViewImageDrawable looks
 * up an ImageView by id inside a parent view and sets that drawable; setIcon and tint simply
 * delegate to it, so neither applies a colour filter. setImageDrawable does the same for an
 * ImageView the caller already holds.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ButtonTinter {

    public static final ButtonTinter INSTANCE = new ButtonTinter();

    private ButtonTinter() {  }

    /**
     * Gets a drawable resource and returns it.
     */
    public static Drawable getDrawable(@DrawableRes final int drawable_res_id, @NonNull final Context context){
        Intrinsics.checkNotNullParameter(context, "context");
        // Passing the context's theme lets theme attributes inside the drawable resource resolve.
        // An unknown resource id makes Resources throw NotFoundException.
        return ResourcesCompat.getDrawable(
            context.getResources(),
            drawable_res_id,
            context.getTheme()
        );
    }


    /**
     * Returns null instead of throwing for malformed input. Base64.decode throws
     * IllegalArgumentException on bad text, which is caught and logged, and BitmapFactory returns
     * null for bytes it cannot decode. A null argument still throws from the check before the try
     * block.
     */
    public static Bitmap decodeBase64Image(final String base64Image){
        Intrinsics.checkNotNullParameter(base64Image, "base64Image");
        Bitmap bitmap = null;
        try {
            final byte[] decodedString = Base64.decode(base64Image.getBytes(kotlin.text.Charsets.UTF_8), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        catch (Exception e){
            Log.e("ImageUtils", "error decoding base64 encoded image: " + e);
        }
        return bitmap;
    }
    public static void setViewImageDrawable(
        final View v, final int replImageView,
        @DrawableRes final int drawable_res_id,
        @NonNull final Context context
    ){
        Intrinsics.checkNotNullParameter(v, "view");
        Intrinsics.checkNotNullParameter(context, "context");
        // Precondition: the view must contain an ImageView with this id. Otherwise findViewById
        // returns null and the next call fails.
        final ImageView expansion_button = v.findViewById(replImageView);
        expansion_button.setImageDrawable(
            getDrawable(
                drawable_res_id,
                context
            )
        );
    }

    public static void setIcon(final View v, final int replImageView, @DrawableRes final int drawable_res_id, @NonNull final Context context) {
        setViewImageDrawable(v, replImageView, drawable_res_id, context);
    }

    /**
     * Identical to setIcon. The drawable is set as resolved, with no tint applied.
     */
    public static void tint(final View v, final int replImageView, @DrawableRes final int drawable_res_id, @NonNull final Context context) {
        setViewImageDrawable(v, replImageView, drawable_res_id, context);
    }

    public static void setImageDrawable(
        final ImageView iconImageView,
        @DrawableRes final int drawable_res_id,
        @NonNull final Context context
    ) {
        Intrinsics.checkNotNullParameter(iconImageView, "imageView");
        Intrinsics.checkNotNullParameter(context, "context");
        iconImageView.setImageDrawable(
            getDrawable(
                drawable_res_id,
                context
            )
        );
    }
}
