package app.notification

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationChannelsTest {
    @Test
    fun pushCategoriesGoToTheirChannels() {
        assertEquals("000_CHANNEL_ID_BREAKING_NEWS_11F", NotificationChannels.channelIdFor("elf_eilmeldung"))
        assertEquals("030_CHANNEL_ID_DIGITAL_ISSUE_11F", NotificationChannels.channelIdFor("elf_11freunde_issue"))
        assertEquals("040_CHANNEL_ID_FOOTBALL_11F", NotificationChannels.channelIdFor("team_4711"))
        assertEquals("040_CHANNEL_ID_FOOTBALL_11F", NotificationChannels.channelIdFor("match_12"))
        assertEquals("060_CHANNEL_ID_MISC_11F", NotificationChannels.channelIdFor("elf_politik"))
        assertEquals("060_CHANNEL_ID_MISC_11F", NotificationChannels.channelIdFor(null))
    }
}
