package de.tordevo.android.app.spon.offline_library

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.preferences.AppPreferences
import app.publications.OfflinePublication
import app.util2.SessionInfo
import com.google.firebase.FirebaseApp
import de.android.elffreunde.R
import de.tordevo.android.app.spon.database.AppDatabase
import de.tordevo.android.app.spon.offline_library.ui.OfflineLibraryActivity
import de.tordevo.android.app.spon.offline_library.ui.OfflinePublicationReaderActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import library.OfflineLibraryAdapter
import offline.publication.AudioFileStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubserver.PublicationRoutes
import stubserver.StubServer
import java.io.File

/** Offline publications: download through the worker, the library list, the reader, the clean-up worker. */
@RunWith(RobolectricTestRunner::class)
class OfflinePublicationsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private val dao get() = AppDatabase.getDatabase(context).contentDao()

    @Before
    fun setUp() {
        FirebaseApp.initializeApp(context) // the worker reports to Crashlytics
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        server = StubServer.start(0)
        PublicationRoutes.register(server)
        runBlocking { dao.deleteSavedBefore(Int.MAX_VALUE) }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun publicationFile(id: String) = File(context.getExternalFilesDir(null), "offline_publications/$id/publication.html")

    private fun download(id: String) = runBlocking(Dispatchers.Default) {
        TestListenableWorkerBuilder<PublicationDownloadWorker>(context)
            .setInputData(workDataOf("download_url" to PublicationRoutes.downloadUrl(server, id), "meta_url" to PublicationRoutes.metaUrl(server, id)))
            .build().doWork()
    }

    private fun stored(id: String, savedSecondsAgo: Int, lastReadPageHash: String = ""): OfflinePublication {
        AudioFileStore.fileFor(id)!!.writeText("<html><body><section id=\"page-2\">$id</section></body></html>")
        val saved = SessionInfo.getCurrentTimeSeconds() - savedSecondsAgo
        val publication = OfflinePublication(id, "1", "2026", "Title $id", "", "elf", "Elf Freunde", "", "", saved, saved, 1, lastReadPageHash, 0)
        runBlocking { dao.insertPublication(publication) }
        return publication
    }

    /** Runs the main looper until the IO work the screens started has come back to it. */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun downloadStoresTheIssueAndItsRow() {
        download("elf-2026-12")

        val publication = runBlocking { dao.getAllPublications() }.single()
        assertEquals("elf-2026-12", publication.publicationId)
        assertEquals("Die Saison der Aufsteiger", publication.publicationTitle)
        assertEquals("12", publication.publicationIssue)
        assertEquals("Elf Freunde", publication.periodicalTitle)
        assertTrue(publicationFile("elf-2026-12").readText().contains("id=\"page-2\""))
    }

    @Test
    fun failedDownloadLeavesNoRowAndNoFile() {
        download("elf-1999-01")

        assertTrue(runBlocking { dao.getAllPublications() }.isEmpty())
        assertFalse(publicationFile("elf-1999-01").exists())
    }

    @Test
    fun libraryListsThePublicationsAndDeletesASwipedOne() {
        stored("older", 7200)
        stored("newer", 60)
        val activity = Robolectric.buildActivity(OfflineLibraryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.offline_publications_list)
        idleUntil { list.adapter!!.itemCount == 3 }
        assertEquals(3, list.adapter!!.itemCount) // top card + two publications

        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        (list.adapter as OfflineLibraryAdapter).onItemSwiped(list.findViewHolderForAdapterPosition(1)!!)
        idleUntil { !publicationFile("newer").exists() }

        assertEquals(listOf("older"), runBlocking { dao.getAllPublications() }.map { it.publicationId })
        assertFalse(publicationFile("newer").exists())
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun readerOpensTheStoredFileAndKeepsTheReadingPosition() {
        stored("elf-2026-11", 60, lastReadPageHash = "page-1")
        // a tap on the row in the library opens the reader
        val library = Robolectric.buildActivity(OfflineLibraryActivity::class.java).setup().get()
        val list = library.findViewById<RecyclerView>(R.id.offline_publications_list)
        idleUntil { list.adapter!!.itemCount == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent: Intent = shadowOf(library).nextStartedActivity
        val controller = Robolectric.buildActivity(OfflinePublicationReaderActivity::class.java, intent).setup()
        val webView = controller.get().findViewById<WebView>(R.id.offline_webview)

        val url = "file://${publicationFile("elf-2026-11").path}"
        assertEquals("$url#page-1", shadowOf(webView).lastLoadedUrl)

        webView.loadUrl("$url#page-2") // read on to the next page
        controller.pause()
        idleUntil { runBlocking { dao.getAllPublications() }.single().lastReadPageHash == "page-2" }
        assertEquals("page-2", runBlocking { dao.getAllPublications() }.single().lastReadPageHash)
    }

    @Test
    fun cleanUpWorkerRemovesOutdatedPublications() {
        AppPreferences.setOfflinePublicationsAutoDeleteEnabled(true)
        stored("outdated", 31 * 24 * 60 * 60)
        stored("recent", 60)

        runBlocking(Dispatchers.Default) {
            TestListenableWorkerBuilder<DeleteOutdatedPublicationsWorker>(context).build().doWork()
        }

        assertEquals(listOf("recent"), runBlocking { withContext(Dispatchers.IO) { dao.getAllPublications() } }.map { it.publicationId })
        assertFalse(publicationFile("outdated").exists())
        assertTrue(publicationFile("recent").exists())
    }
}
