package app.util

import android.content.Context
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowInsets
import android.view.WindowManager
import app.util2.FeatureFlags
import kotlin.math.roundToInt

object ScreenUtils {
    /**
     * Converts a length in dp to pixels using the display density of the given context.
     * @param px a length in dp
     * @param context the context whose display metrics are used
     * @return an integer denoting converted value
     */
    @JvmStatic
    fun dpToPx(px: Float, context: Context): Int {
        return (px * (context.resources.displayMetrics.densityDpi / 160f)).roundToInt()
    }

    /**
     * Returns the height of the Context's screen.
     */
    @JvmStatic
    fun getScreenHeight(context: Context): Int {
        if (FeatureFlags.isApi30OrLater()) {
            return getUsableWindowSize(context).height
        }
        @Suppress("DEPRECATION")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    /**
     * Returns the width of the Context's screen.
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        if (FeatureFlags.isApi30OrLater()) {
            return getUsableWindowSize(context).width
        }
        @Suppress("DEPRECATION")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    @androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.R)
    private fun getUsableWindowSize(context: Context): Size {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windowMetrics = wm.currentWindowMetrics
        // read the navigation bar and display cutout insets
        var insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.navigationBars() or
                    WindowInsets.Type.displayCutout()
        )
        val insetsWidth = insets.right + insets.left
        val insetsHeight = insets.top + insets.bottom
        // return window bounds minus insets
        val bounds = windowMetrics.bounds
        return Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight)
    }
}
