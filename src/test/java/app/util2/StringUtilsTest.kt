package app.util2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StringUtilsTest {
    @Test
    fun truncateKeepsTheFirstHundredCharacters() {
        assertEquals("x".repeat(100), StringUtils.truncate("x".repeat(150)))
        assertEquals("short", StringUtils.truncate("short"))
        assertEquals(null, StringUtils.truncate(null))
    }

    @Test
    fun randomAlphanumericUsesUpperCaseLettersAndDigits() {
        val random = StringUtils.randomAlphanumeric(40)
        assertEquals(40, random.length)
        assertTrue(random, random.all { it in 'A'..'Z' || it in '0'..'9' })
    }
}
