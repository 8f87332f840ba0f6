package de.tordevo.android.app.spon.audio.offline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.audio.download.AudioDownloadData
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.database.AppDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubserver.AudioRoutes
import stubserver.StubServer

/** Offline download: the download work fetches every entry slated for download from the audio host. */
@RunWith(RobolectricTestRunner::class)
class AudioDownloadWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).audioPlaylistDao()
    private val broadcasts = mutableListOf<AudioDownloadData>()
    private lateinit var server: StubServer
    private lateinit var audios: AudioRoutes

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        server = StubServer.start(0)
        audios = AudioRoutes.register(server)
        runBlocking { dao.deleteAllAudios() }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val key = MainApplication.getInstance().getUpdateAudioDownloadStateExtraKey()
                (intent.getSerializableExtra(key) as? AudioDownloadData)?.let { broadcasts.add(it) }
            }
        }, IntentFilter("AUDIO_PLAYLIST_INTENT_ACTION"))
    }

    // the database outlives a test: the playlist and the banners saved here are not left to the next ones
    @After
    fun tearDown() {
        server.stop()
        runBlocking(Dispatchers.IO) {
            dao.deleteAllAudios()
            AppDatabase.getDatabase(app).bannerNotificationDao().deleteAll()
        }
    }

    private fun slatedForDownload(id: String, downloadUrl: String) = AudioPlaylistEntry(
        id, 0, "${server.url()}/audio/$id.mp3", downloadUrl, DownloadState.IN_PROGRESS, "Title $id", "Kicker", "",
        120, 0, PlaybackState.UNPLAYED, -1, false, "", 0, null, null)

    private fun download(vararg entries: AudioPlaylistEntry) {
        runBlocking { dao.insertAudios(entries.toList()) }
        val result = TestListenableWorkerBuilder.from(app, AudioDownloadWorker::class.java).build().startWork().get()
        assertEquals(ListenableWorker.Result.success(), result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun audioFile(id: String) = File(app.getExternalFilesDir(null), "offline_audios/$id/audio.mp3")

    @Test
    fun downloadStoresTheFileWherePlaybackLooksAndFinishesTheRow() {
        audios.add("a", 40)
        // through a redirect, as audio hosts answer
        download(slatedForDownload("a", "${server.url()}/audio/moved/a.mp3"))

        assertEquals(40 * 1024L, audioFile("a").length())
        val row = runBlocking { dao.getPlaylistEntry("a") }!!
        assertEquals(DownloadState.FINISHED, row.downloadState)
        assertEquals(40, row.fileSizeKb)
        assertEquals(0, row.listIndex)
        assertEquals(listOf("a" to DownloadState.FINISHED), broadcasts.map { it.audioId to it.downloadState })
    }

    @Test
    fun failedDownloadLeavesNoFileMarksTheRowAndSavesTheFailureBanner() {
        download(slatedForDownload("gone", "${server.url()}/audio/gone.mp3"))

        assertFalse(audioFile("gone").exists())
        assertEquals(DownloadState.ERROR, runBlocking { dao.getPlaylistEntry("gone") }!!.downloadState)
        assertEquals(listOf("gone" to DownloadState.ERROR), broadcasts.map { it.audioId to it.downloadState })
        val banner = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).bannerNotificationDao().getCurrent() }
        assertEquals("type_audios_download_failed", banner?.type)
    }
}
