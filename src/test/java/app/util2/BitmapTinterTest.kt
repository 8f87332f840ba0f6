package app.util2

import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BitmapTinterTest {
    @Test
    fun contrastColorsLightenTwiceTowardsWhite() {
        // each step keeps 80 % of a channel and adds 20 % of white
        assertArrayEquals(
            intArrayOf(Color.rgb(51, 51, 51), Color.rgb(91, 91, 91), Color.BLACK),
            BitmapTinter.getContrastColors(Color.BLACK)
        )
    }
}
