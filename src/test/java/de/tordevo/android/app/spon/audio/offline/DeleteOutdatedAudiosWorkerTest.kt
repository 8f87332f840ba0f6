package de.tordevo.android.app.spon.audio.offline

import android.os.Environment
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.audio.download.AudioFileResolver
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/** Audios heard to the end more than a day ago leave the playlist and the device. */
@RunWith(RobolectricTestRunner::class)
class DeleteOutdatedAudiosWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).audioPlaylistDao()

    private fun completedAndDownloaded(id: String, index: Int, completedSecondsAgo: Int): AudioPlaylistEntry {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        AudioFileResolver.INSTANCE.prepareAudioFile(id)!!.writeText("audio $id")
        return AudioPlaylistEntry(id, index, "http://127.0.0.1/$id.mp3", "http://127.0.0.1/$id.mp3", DownloadState.FINISHED,
            "Title $id", "Kicker", "", 120, 120, PlaybackState.COMPLETED, 1, false, "",
            (System.currentTimeMillis() / 1000).toInt() - completedSecondsAgo, null, null)
    }

    @Test
    fun audiosCompletedMoreThanADayAgoAreRemovedWithTheirFiles() {
        runBlocking {
            dao.deleteAllAudios()
            dao.insertAudios(listOf(completedAndDownloaded("old", 0, 2 * 86400), completedAndDownloaded("recent", 1, 3600)))
        }

        val result = TestListenableWorkerBuilder.from(app, DeleteOutdatedAudiosWorker::class.java).build().startWork().get()

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(listOf("recent"), runBlocking { dao.getAllAudios() }.map { it.audioId })
        assertNull(AudioFileResolver.getAudioUri("old"))
        assertNotNull(AudioFileResolver.getAudioUri("recent"))
        runBlocking { dao.deleteAllAudios() }
    }
}
