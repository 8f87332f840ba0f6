package app.auto

import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import androidx.media.CollectingResult
import app.util.UrlUtils
import de.tordevo.android.app.spon.audio.AppAudioService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.AutoRoutes
import stubserver.StubServer

/** Android Auto browsing the audio library through the audio service, the feed coming from the local stand-in. */
@RunWith(RobolectricTestRunner::class)
class AutoBrowsingTest {
    private lateinit var server: StubServer
    private lateinit var controller: ServiceController<AppAudioService>
    private lateinit var service: AppAudioService

    @Before
    fun setUp() {
        server = StubServer.startFor(UrlUtils.getHomeUrl())
        AutoRoutes.register(server)
        controller = Robolectric.buildService(AppAudioService::class.java).create()
        service = controller.get()
    }

    @After
    fun tearDown() {
        runCatching { controller.destroy() }
        server.stop()
    }

    private fun children(parentId: String): List<MediaBrowserCompat.MediaItem> {
        val result = CollectingResult<MutableList<MediaBrowserCompat.MediaItem>>()
        service.onLoadChildren(parentId, result)
        assertTrue(result.await(10_000) { shadowOf(Looper.getMainLooper()).idle() })
        return result.items()
    }

    private fun titles(items: List<MediaBrowserCompat.MediaItem>) = items.map { it.description.title.toString() }

    @Test
    fun autoBrowsesTheRootAndItsChildren() {
        val root = service.onGetRoot(GEARHEAD, 10_999, null)!!
        val rootItems = children(root.rootId)
        assertEquals(listOf("current", "podcasts", "periodicals", "playlist"), rootItems.map { it.mediaId })

        // current: the clips, then the text-to-speech articles; a clip without flags keeps its own headline
        val current = children("current")
        assertEquals(listOf("clip_c1", "clip_c2", "clip_t1"), current.map { it.mediaId }.sorted())
        assertTrue(titles(current).containsAll(listOf("Elfclub | Wahl in Berlin: Die Koalition steht",
            "Das Wetter am Wochenende", "Warum die Mieten steigen")))
        assertTrue(current.all { it.isPlayable })
        assertEquals(listOf("/api/auto/current-entries/pagesize10/cursor1/", "/api/auto/tts-articles/pagesize20/cursor1/"),
            server.received("/api/auto/").map { it.path })

        // podcasts without clips are left out; a podcast's own clips
        assertEquals(listOf("podcast_p1"), children("podcasts").map { it.mediaId })
        assertEquals(listOf("Lage am Morgen", "Lage am Abend"), titles(children("podcast_p1")))
    }

    @Test
    fun voiceSearchFindsAClipByItsContentWords() {
        service.onGetRoot(GEARHEAD, 10_999, null)
        children("current")
        // "die" is a stop word: the search goes by "Mieten" and "steigen"
        assertEquals("clip_t1", service.getMediaCache().findMatch("Mieten die steigen")!!.first)
        assertNull(service.getMediaCache().findMatch("Fußball"))
        // headlines are compared without punctuation; umlauts and ß stay letters
        assertEquals("Fußball Köln 11", TermMatcher.sanitize("Fußball: Köln, 11!"))
    }

    @Test
    fun fewerThanFourRootSlotsGiveOneFallbackItem() {
        val hints = Bundle().apply { putInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", 3) }
        val root = service.onGetRoot(GEARHEAD, 10_999, hints)!!
        assertEquals(listOf("fallback_contents"), children(root.rootId).map { it.mediaId })
    }

    @Test
    fun anUnknownCallerGetsNoRoot() {
        assertNull(service.onGetRoot("com.example.player", 10_998, null))
    }

    private companion object {
        const val GEARHEAD = "com.google.android.projection.gearhead"
    }
}
