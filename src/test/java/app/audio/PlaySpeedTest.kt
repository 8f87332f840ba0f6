package app.audio

import android.os.Message
import app.callbacks.ServiceMessengerPartner
import app.playback.SpeedPreferences
import app.playlist.ClientMessageHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PlaySpeedTest {

    /** The speed button of the player sheet steps to the next faster speed, after the fastest back to the slowest. */
    @Test
    fun speedButtonStepsUpAndWrapsAround() {
        assertEquals(PlaySpeed.FAST, PlaySpeed.DEFAULT.next())
        assertEquals(PlaySpeed.VERY_SLOW, PlaySpeed.FASTEST_PLUS_PLUS.next())
        assertEquals(1.0f, PlaySpeed.DEFAULT.multiplier)
    }

    /** The service answers a speed change with message 205 carrying the ordinal; the client hands the speed on. */
    @Test
    fun speedReplyReachesThePartner() {
        var received: PlaySpeed? = null
        val partner = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServiceMessengerPartner::class.java)) { _, method, args ->
            if (method.name == "onPlaySpeedReceived") received = args[0] as PlaySpeed
            null
        } as ServiceMessengerPartner
        val handler = ClientMessageHandler(partner)
        handler.handleMessage(Message.obtain(handler, 205, PlaySpeed.SUPER_FAST.ordinal, 0))
        assertEquals(PlaySpeed.SUPER_FAST, received)
        // an ordinal no speed has falls back to the normal speed
        handler.handleMessage(Message.obtain(handler, 205, 42, 0))
        assertEquals(PlaySpeed.DEFAULT, received)
    }

    /** The chosen speed is kept in the preferences and read back for the next audio. */
    @Test
    fun chosenSpeedIsKept() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(PlaySpeed.DEFAULT, SpeedPreferences.getPlaybackSpeed(context))
        SpeedPreferences.savePlaybackSpeed(PlaySpeed.SLOW, context)
        assertEquals(PlaySpeed.SLOW, SpeedPreferences.getPlaybackSpeed(context))
    }
}
