/*
 * Enlarges a view's touchable area by a percentage of its size. It installs a TouchDelegate on the
 * view's parent, once the parent has run its queued work.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import android.graphics.Rect;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;

public final class TouchAreaUtils {

    public static final TouchAreaUtils instance = new TouchAreaUtils();

    private TouchAreaUtils() {
        // private constructor, singleton
    }

    public static final void increaseTouchArea(View view, int percent, boolean horizontal, boolean vertical) {
        Intrinsics.checkNotNullParameter(view, "view");

        ViewParent parentNullable = view.getParent();
        // The TouchDelegate has to be set on the parent view, so a parent that is not a View, or
        // no parent at all, ends the call with a log entry.
        if (!(parentNullable instanceof View)) {
            Log.e("TouchUtils", "Failed to increase Touch area, since parent is not a View: " + parentNullable);
            return;
        }
        ViewParent parent = parentNullable;

        // The percentage must be at least 1. Posting to the parent defers the measurement until
        // queued layout work has run, so the hit rect has its real size.
        if (percent < 1) {
            Log.e("TouchUtils", "Failed to increase Touch area, " + percent + " is not > 0");
            return;
        }

        ((View) parent).post(() ->
                applyTouchDelegate(view, vertical, percent, horizontal, parent)
        );
    }

    // default-argument variant: bits 4 and 8 of the mask default horizontal and vertical to true
    public static void increaseTouchArea$default(View view, int percent, boolean horizontal, boolean vertical, int mask, Object marker) {
        // Mask bit 4 forces horizontal to true and bit 8 forces vertical to true, whatever was
        // passed.
        increaseTouchArea(view, percent, (mask & 4) != 0 ? true : horizontal, (mask & 8) != 0 ? true : vertical);
    }

    private static final void applyTouchDelegate(View view, boolean vertical, int percent, boolean horizontal, ViewParent parent) {
        Intrinsics.checkNotNullParameter(view, "$view");
        try {
            Rect touchRect = new Rect();
            view.getHitRect(touchRect);

            // For example, a height of 100 px with percent 20 gives 120 * 100 / 100 = 120. The
            // increase of 20 px is split as 10 px above and 10 px below.
            if (vertical) {
                int height = touchRect.bottom - touchRect.top;
                float totalPercent = percent + 100;
                float currentPercent = 100;
                float multiplied = totalPercent * height / currentPercent;
                int percentIncreaseInPx = kotlin.math.MathKt.roundToInt(multiplied) - height;
                int top = kotlin.math.MathKt.roundToInt(percentIncreaseInPx / 2f);
                touchRect.top -= top;
                touchRect.bottom += top;
            }

            // The same split is applied to the width, for example 50 px at 30 percent grows by 15
            // px, rounded to 8 px on each side.
            if (horizontal) {
                int width = touchRect.right - touchRect.left;
                float totalPercent = percent + 100;
                float currentPercent = 100;
                float multiplied = totalPercent * width / currentPercent;
                int percentIncreaseInPx = kotlin.math.MathKt.roundToInt(multiplied) - width;
                int left = kotlin.math.MathKt.roundToInt(percentIncreaseInPx / 2f);
                touchRect.left -= left;
                touchRect.right += left;
            }

            // A parent holds only one TouchDelegate, so enlarging a second child of the same
            // parent replaces the first child's delegate.
            TouchDelegate touchDelegate = new TouchDelegate(touchRect, view);
            ((View) parent).setTouchDelegate(touchDelegate);

        } catch (Exception e) {
            // Any failure while measuring or installing is logged, and the view keeps its original
            // touch area.
            Log.e("TouchUtils", "Exception when trying to increase touch area of a view: " + e);
        }
    }
}
