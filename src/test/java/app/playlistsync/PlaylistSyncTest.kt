package app.playlistsync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.audio.download.AudioFileResolver
import app.preferences.AppPreferences
import app.util.UrlUtils
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.PlaylistSyncRoutes
import stubserver.StubServer

/** Playlist sync: the playlist uploaded to the sync server comes back on a device through its download. */
@RunWith(RobolectricTestRunner::class)
class PlaylistSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).audioPlaylistDao()
    private lateinit var server: StubServer
    private lateinit var playlists: PlaylistSyncRoutes

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        server = StubServer.startFor(UrlUtils.getHomeUrl())
        playlists = PlaylistSyncRoutes.register(server)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // an online device with sync switched on and a login
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        AppPreferences.setPlaylistSyncEnabled(true)
        AppPreferences.setBaseKeyValue("token")
        runBlocking { dao.deleteAllAudios() }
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

    private fun entry(id: String, index: Int, state: DownloadState, position: Int) = AudioPlaylistEntry(
        id, index, "${server.url()}/audio/$id.mp3", "${server.url()}/audio/$id.mp3", state, "Title $id", "Kicker",
        "", 300, position, PlaybackState.IN_PROGRESS, 1, false, "audio_plus", 0, arrayListOf(0, 60), arrayListOf("Intro", "Teil 2"))

    private fun awaitWork(uniqueName: String) {
        val workManager = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 10_000
        while (workManager.getWorkInfosForUniqueWork(uniqueName).get().any { !it.state.isFinished }) {
            assertTrue("$uniqueName still running", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun uploadedPlaylistIsRestoredByTheDownload() {
        AudioFileResolver.INSTANCE.prepareAudioFile("a")!!.writeText("audio a")
        runBlocking { dao.insertAudios(listOf(entry("a", 0, DownloadState.FINISHED, 42), entry("b", 1, DownloadState.ERROR, 7))) }

        AudioServiceUtils.uploadNow()
        awaitWork("playlist_sync_upload_work")
        val uploaded = playlists.playlistOf(DeviceId.INSTANCE.clientId)!!
        assertEquals(2, uploaded.getJSONArray("clips").length())

        // this device changes its playlist, then the uploaded one arrives as another device's newer playlist
        runBlocking {
            dao.updateCurrentPosition("a", 0)
            dao.insertAudios(listOf(entry("c", 2, DownloadState.NOT_DOWNLOADED, 0)))
        }
        AppPreferences.setPlaylistSyncUuid("second-device")
        AudioServiceUtils.downloadSyncedPlaylist()
        awaitWork("mutually_exclusive_audio_work")

        val restored = runBlocking { dao.getAllAudios() }
        assertEquals(listOf("a", "b"), restored.map { it.audioId })
        assertEquals(listOf(42, 7), restored.map { it.currentPositionSeconds })
        assertEquals(arrayListOf("Intro", "Teil 2"), restored[0].chapterMarkerTitles)
        // the downloaded file is kept; the failed download is not taken for a downloaded one
        assertEquals(listOf(DownloadState.FINISHED, DownloadState.NOT_DOWNLOADED), restored.map { it.downloadState })
    }

    /** A clip state this version does not know (sent by a newer app) is derived from the finished flag and the position. */
    @Test
    fun unknownClipStateIsDerivedFromThePosition() {
        runBlocking { dao.insertAudios(listOf(entry("a", 0, DownloadState.NOT_DOWNLOADED, 42))) }
        AudioServiceUtils.uploadNow()
        awaitWork("playlist_sync_upload_work")
        playlists.playlistOf(DeviceId.INSTANCE.clientId)!!.getJSONArray("clips").getJSONObject(0).put("progressState", "PAUSED")

        runBlocking { dao.updateCurrentPosition("a", 0) }
        AppPreferences.setPlaylistSyncUuid("second-device")
        AudioServiceUtils.downloadSyncedPlaylist()
        awaitWork("mutually_exclusive_audio_work")

        val restored = runBlocking { dao.getAllAudios() }
        assertEquals(listOf(42), restored.map { it.currentPositionSeconds })
        assertEquals(listOf(PlaybackState.IN_PROGRESS), restored.map { it.progressState })
    }
}
