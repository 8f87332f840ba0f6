package app.util2

import android.app.Activity
import android.graphics.Color
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapTinterTest {
    @Test
    fun contrastColorsLightenTwiceTowardsWhite() {
        // each step keeps 80 % of a channel and adds 20 % of white
        assertArrayEquals(
            intArrayOf(Color.rgb(51, 51, 51), Color.rgb(91, 91, 91), Color.BLACK),
            BitmapTinter.getContrastColors(Color.BLACK)
        )
    }

    @Test
    fun brightBarsGetDarkIconsAndDarkBarsLightOnes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = activity.window.insetsController!!
        BitmapTinter.tintSystemBars(activity, Color.YELLOW)
        assertEquals(Color.YELLOW, activity.window.statusBarColor)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, controller.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
        BitmapTinter.applyStatusBarStyle(activity, Color.rgb(0, 0, 128))
        assertEquals(0, controller.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
    }
}
