package app.playlist

import de.tordevo.android.app.spon.audio.database.AudioClip
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Audios added from the page (addToAudioPlaylist) and the playlist sheet's edits, as they land in the database. */
@RunWith(RobolectricTestRunner::class)
class AudioSyncManagerTest {
    // the database outlives a test: each one starts from an empty playlist
    private val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).audioPlaylistDao()
        .also { runBlocking { it.deleteAllAudios() } }

    /** a clip as the page sends it (durations in milliseconds) */
    private fun clip(id: String) = AudioClip.parse(JSONObject("""{"id":"$id","audioUrl":"http://127.0.0.1:8080/audio/$id.mp3",
        "downloadUrl":"http://127.0.0.1:8080/audio/$id.mp3","headline":"Headline $id","kicker":"Kicker","posterUrl":"",
        "duration":90000,"flags":["plus"],"chapters":[{"title":"Intro","timeCode":0},{"title":"Teil 2","timeCode":45}]}"""))

    private fun order() = runBlocking { AudioSyncManager.loadAudioEntries().map { it.audioId } }

    @Test
    fun audiosFromThePageAreAppended() = runBlocking {
        AudioSyncManager.replacePlaylistEntries(listOf(clip("a"), clip("b")), null, "BANNER_TYPE_ADDED")
        val first = dao.getPlaylistEntry("a")!!
        assertEquals("Headline a", first.audioTitle)
        assertEquals(90, first.playLengthSeconds)
        assertEquals(arrayListOf(0, 45), first.chapterMarkerTimeCodesSeconds)
        assertEquals(DownloadState.NOT_DOWNLOADED, first.downloadState)

        // a clip already in the playlist keeps its place, a new one goes to the end
        AudioSyncManager.replacePlaylistEntries(listOf(clip("c"), clip("a")), null, "BANNER_TYPE_ADDED")
        assertEquals(listOf("a", "b", "c"), order())
    }

    @Test
    fun reorderAndRemovePersist() = runBlocking {
        AudioSyncManager.replacePlaylistEntries(listOf(clip("a"), clip("b"), clip("c")), null, "BANNER_TYPE_ADDED")
        // the sheet saves the dragged order as id -> index
        AudioSyncManager.storeProgressMap(mapOf("c" to 0, "a" to 1, "b" to 2))
        assertEquals(listOf("c", "a", "b"), order())

        // removing an entry closes the gap it leaves
        AudioSyncManager.removeAudioEntry("a")
        assertEquals(listOf("c", "b"), order())
        assertEquals(listOf(0, 1), AudioSyncManager.loadAudioEntries().map { it.listIndex })
    }
}
