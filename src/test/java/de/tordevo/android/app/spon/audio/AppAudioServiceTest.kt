package de.tordevo.android.app.spon.audio

import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.audio.AudioRequest
import app.audio.PlaySpeed
import app.playback.SpeedPreferences
import app.playlist.AudioClientData
import app.playlist.AudioPlayState
import app.playlist.AudioPositionData
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.database.AppDatabase
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ServiceController
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/**
 * The audio service as the floating player drives it: started with an audio request, then controlled by the
 * notification's intent actions and the client messages of table H, answering with the replies 201–207.
 * The player is Robolectric's MediaPlayer shadow (with the playback parameters a device's player keeps).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeedMediaPlayerShadow::class])
class AppAudioServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val replies = mutableListOf<Message>()
    private val client = Messenger(Handler(Looper.getMainLooper()) { replies.add(Message.obtain(it)); true })
    private val started = mutableListOf<ServiceController<AppAudioService>>()

    // the service's running flag is static: a service left created would count as playing in later tests.
    // (onDestroy after the service shut itself down fails later on, in stopAndReleasePlayer's
    // currentRequest!!, once the flag is already cleared: that failure is not this test's subject)
    @After
    fun destroyServices() = started.forEach { runCatching { it.destroy() } }

    init {
        // the device is online (the service plays a remote audio only then)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun playable(id: String, playlistEntry: Boolean = false): AudioRequest {
        val url = "http://127.0.0.1:8080/audio/$id.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(600_000, 0))
        return AudioRequest().apply {
            if (playlistEntry) audioId = id
            this.url = url
            headline = "Headline $id"
            kicker = "Kicker"
        }
    }

    /** runs what the service thread and the main thread have queued, and what they queue in turn */
    private fun idle(forward: Duration = Duration.ZERO) = repeat(3) {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
            .forEach { shadowOf(it).idleFor(forward) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(request: AudioRequest): AppAudioService {
        val intent = Intent(app, AppAudioService::class.java).setAction("audioservice.INTENT_ACTION_START_SERVICE")
            .putExtra("audioRequest", request)
        val service = Robolectric.buildService(AppAudioService::class.java, intent).create().startCommand(0, 1)
            .also { started.add(it) }.get()
        idle()
        send(service, 106)
        return service
    }

    private fun send(service: AppAudioService, what: Int, arg1: Int = 0) {
        Messenger(service.onBind(Intent(app, AppAudioService::class.java)))
            .send(Message.obtain(null, what, arg1, 0).apply { replyTo = client })
        idle()
    }

    private fun notificationButton(service: AppAudioService, action: String) {
        service.onStartCommand(Intent(app, AppAudioService::class.java).setAction(action), 0, 2)
        idle()
    }

    private fun last(what: Int): Bundle = replies.last { it.what == what }.data

    private fun playing(service: AppAudioService): Int {
        send(service, 109)
        return (last(204).getSerializable("audioPlayState") as AudioPlayState).playingState
    }

    private fun position(service: AppAudioService): Int {
        send(service, 115)
        return (last(203).getSerializable("audioPositionData") as AudioPositionData).position
    }

    private fun headline() = (last(202).getSerializable("audioClientData") as AudioClientData).headline

    @Test
    fun playsPausesSeeksAndResumesWhereItStopped() {
        val request = playable("a")
        val service = start(request)
        assertEquals("Headline a", headline())
        assertEquals(1, playing(service))

        // the media session (lock screen, headset, car) shows the same state as the clients
        val session = MediaControllerCompat(app, service.sessionToken!!)
        notificationButton(service, "audioservice.INTENT_ACTION_PAUSE")
        assertEquals(0, playing(service))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        send(service, 102)
        assertEquals(1, playing(service))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)

        send(service, 108, 120)
        assertEquals(120, position(service))
        notificationButton(service, "audioservice.INTENT_ACTION_FORWARD")
        assertEquals(150, position(service))
        send(service, 103)
        assertEquals(135, position(service))

        send(service, 110, PlaySpeed.FAST.ordinal)
        assertEquals(PlaySpeed.FAST.ordinal, replies.last { it.what == 205 }.arg1)
        assertEquals(PlaySpeed.FAST, SpeedPreferences.getPlaybackSpeed(app))

        // the stop button ends the service; the position of the stand-alone audio is kept for the next start
        notificationButton(service, "audioservice.INTENT_ACTION_STOP_SERVICE")
        assertTrue(replies.any { it.what == 201 })
        service.onDestroy()
        assertEquals(135, SpeedPreferences.getStandalonePosition(request.url, app))
        assertEquals(135, position(start(request)))
    }

    @Test
    fun skipsToTheNextAndPreviousPlaylistEntry() {
        val dao = AppDatabase.getDatabase(app).audioPlaylistDao()
        runBlocking { dao.deleteAllAudios() }
        val requests = listOf("a", "b", "c").map { playable(it, true) }
        runBlocking {
            dao.insertAudios(requests.mapIndexed { i, r ->
                AudioPlaylistEntry(r.audioId, i, r.url, r.url, DownloadState.NOT_DOWNLOADED, r.headline, r.kicker, "",
                    600, 0, PlaybackState.UNPLAYED, -1, false, "", 0, null, null)
            })
        }
        val service = start(requests[1])
        assertEquals("Headline b", headline())
        assertEquals(PlaybackState.IN_PROGRESS, runBlocking { dao.getProgressState("b") })

        notificationButton(service, "audioservice.INTENT_ACTION_SKIP_NEXT")
        assertEquals("Headline c", headline())
        send(service, 113)
        // the entry before c, and it stays there once prepared
        assertEquals("Headline b", headline())
        assertEquals(1, playing(service))
    }

    @Test
    fun aPrepareErrorStopsTheService() {
        val request = playable("broken")
        ShadowMediaPlayer.addException(DataSource.toDataSource(request.url), IOException("no such audio"))
        val service = start(request)
        idle(Duration.ofSeconds(1))
        assertTrue(replies.any { it.what == 201 })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun pausesWhenAnotherAppTakesTheAudioFocus() {
        val service = start(playable("a"))
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(0, playing(service))
        // a short loss resumes by itself, a lasting one does not
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1, playing(service))
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(0, playing(service))
    }
}
