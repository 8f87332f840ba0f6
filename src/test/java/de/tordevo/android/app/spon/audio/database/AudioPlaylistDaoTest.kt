package de.tordevo.android.app.spon.audio.database

import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The playlist table of the app database (Room) through its DAO, as the playlist use cases call it. */
@RunWith(RobolectricTestRunner::class)
class AudioPlaylistDaoTest {

    // the database outlives a test: each one starts from an empty playlist
    private fun audioPlaylistDao(): AudioDao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).audioPlaylistDao()
        .also { runBlocking { it.deleteAllAudios() } }

    private fun entry(id: String, index: Int, state: DownloadState = DownloadState.NOT_DOWNLOADED) = AudioPlaylistEntry(
        id, index, "https://audio/$id.mp3", "https://download/$id.mp3", state, "Title $id", "Kicker", "https://poster/$id",
        120, 0, PlaybackState.UNPLAYED, -1, false, "", 0, arrayListOf(0, 60), arrayListOf("Intro", "Part 2"))

    @Test
    fun entriesAreAddedReorderedAndRemoved() = runBlocking {
        val dao = audioPlaylistDao()
        dao.insertAudios(listOf(entry("a", 0), entry("b", 1, DownloadState.ERROR)))

        val entries = dao.getAllAudios()
        assertEquals(listOf("a", "b"), entries.map { it.audioId })
        assertEquals(arrayListOf("Intro", "Part 2"), entries[0].chapterMarkerTitles)
        assertEquals(listOf("b"), dao.getFailedDownloadAudioIds().map { it.audioId })

        entries[0].listIndex = 1
        entries[1].listIndex = 0
        dao.updateAudios(entries)
        assertEquals(listOf("b", "a"), dao.getAllAudios().map { it.audioId })

        dao.deleteAudioById("a")
        assertNull(dao.getPlaylistEntry("a"))
        // the blocking query runs off the main thread, as in AudioDownloader
        assertFalse(withContext(Dispatchers.IO) { dao.isAudioInDatabase("a") })
        assertTrue(withContext(Dispatchers.IO) { dao.isAudioInDatabase("b") })
    }

    @Test
    fun positionAndCompletionAreStoredInTheirColumns() = runBlocking {
        val dao = audioPlaylistDao()
        dao.insertAudios(listOf(entry("a", 0)))

        dao.updateCurrentPosition("a", 42)
        assertEquals(42, dao.getCurrentPosition("a"))
        assertEquals(-1, dao.getPlaylistEntry("a")!!.fileSizeKb)

        dao.updateProgress("a", PlaybackState.COMPLETED, 1000)
        assertEquals(PlaybackState.COMPLETED, dao.getProgressState("a"))
        assertEquals(listOf("a"), dao.getOutdatedAudiosIds(2000))
        assertEquals(emptyList<String>(), dao.getOutdatedAudiosIds(500))
    }
}
