package app.push

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTagParserTest {
    @Test
    fun parsesTagsInOrderAndStopsAtTheFirstMalformedEntry() {
        val json = """[{"tag":"sport","isSubscribed":true},{"tag":"politik","isSubscribed":false},{"tag":"kultur"}]"""
        assertEquals(listOf("sport" to true, "politik" to false), PushTagParser.instance.parseTags(json))
        assertEquals(emptyList<Any>(), PushTagParser.instance.parseTags("not json"))
    }
}
