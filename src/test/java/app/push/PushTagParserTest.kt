package app.push

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// a plain Application until the manifest's MainApplication is in the build
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PushTagParserTest {
    @Test
    fun parsesTagsInOrderAndStopsAtTheFirstMalformedEntry() {
        val json = """[{"tag":"sport","isSubscribed":true},{"tag":"politik","isSubscribed":false},{"tag":"kultur"}]"""
        assertEquals(listOf("sport" to true, "politik" to false), PushTagParser.instance.parseTags(json))
        assertEquals(emptyList<Any>(), PushTagParser.instance.parseTags("not json"))
    }
}
