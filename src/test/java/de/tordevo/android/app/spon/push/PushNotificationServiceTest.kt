package de.tordevo.android.app.spon.push

import android.app.NotificationManager
import android.content.Context
import app.preferences.AppPreferences
import com.google.firebase.messaging.RemoteMessage
import de.tordevo.android.app.spon.activities.MainContentActivity
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.push.fcm.PushNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationServiceTest {

    private val app = MainApplication.getInstance()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private lateinit var service: PushNotificationService

    @Before
    fun setUp() {
        AppPreferences.setC2dmEnabled(true)
        service = Robolectric.buildService(PushNotificationService::class.java).create().get()
    }

    private fun message(title: String) = RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("isFCM", "true")
        .addData("title", title)
        .addData("body", "Tor in der Nachspielzeit")
        .addData("url", "https%3A%2F%2Fexample.org%2Fartikel%2F1")
        .addData("subscription", "elf_eilmeldung")
        .build()

    @Test
    fun dataMessagePostsNotificationOnItsChannelWithTapIntentToTheMainScreen() {
        service.onMessageReceived(message("Eilmeldung"))

        val posted = shadowOf(notificationManager).allNotifications
        assertEquals(1, posted.size)
        val notification = posted[0]
        assertEquals("000_CHANNEL_ID_BREAKING_NEWS_11F", notification.channelId)
        assertEquals("Eilmeldung", shadowOf(notification).contentTitle.toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainContentActivity::class.java.name, tap.component!!.className)
        assertEquals("https://example.org/artikel/1", tap.getStringExtra(app.deepLinkUrlExtraKey))
    }

    @Test
    fun repeatedMessageIsDroppedAsDuplicate() {
        service.onMessageReceived(message("Eilmeldung"))
        service.onMessageReceived(message("Eilmeldung"))
        assertEquals(1, shadowOf(notificationManager).allNotifications.size)

        service.onMessageReceived(message("Noch eine Eilmeldung"))
        assertEquals(2, shadowOf(notificationManager).allNotifications.size)
    }

    @Test
    fun messageIsNotShownWhilePushIsOff() {
        AppPreferences.setC2dmEnabled(false)
        service.onMessageReceived(message("Eilmeldung"))
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }
}
