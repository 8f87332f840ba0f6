package app.util2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioUrlUtilsTest {
    @Test
    fun appendsBeforeTheFragmentWithTheRightSeparator() {
        assertEquals("https://x.de/a?d=1#top", AudioUrlUtils.appendParameters("https://x.de/a#top", arrayOf("d=1")))
        assertEquals("https://x.de/a?b=2&d=1&e=3", AudioUrlUtils.appendParameters("https://x.de/a?b=2", arrayOf("d=1", "e=3")))
        assertEquals("", AudioUrlUtils.appendParameters(null, arrayOf("d=1")))
    }

    @Test
    fun removesTheParameterWhereverItStands() {
        val utils = AudioUrlUtils.INSTANCE
        assertEquals("https://x.de/a?b=2#f", utils.removeParameter("https://x.de/a?d=1&b=2#f", "d"))
        assertEquals("https://x.de/a?b=2&c=3", utils.removeParameter("https://x.de/a?b=2&d=1&c=3", "d"))
        assertEquals("https://x.de/a", utils.removeParameter("https://x.de/a?d=1", "d"))
        assertEquals("https://x.de/a?dd=1", utils.removeParameter("https://x.de/a?dd=1", "d"))
    }

    @Test
    fun normalizeReplacesTheTrackingValue() {
        assertEquals("https://x.de/a.mp3?b=2&src=app", AudioUrlUtils.normalize("https://x.de/a.mp3?src=web&b=2", "src=app"))
        assertEquals("https://x.de/a.mp3", AudioUrlUtils.normalize("https://x.de/a.mp3", ""))
    }
}
