package banners

import android.app.Application
import de.tordevo.android.app.spon.database.AppDatabase
import model.BannerNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

/** The banner table of the app database, as BannerNotificationManager saves, updates, reads and clears it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BannerDaoTest {

    private val dao by lazy { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).bannerNotificationDao() }

    // AppDatabase keeps its instance in a static field: without this, the banners an earlier test saved are read here
    @Before
    fun freshDatabase() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    // Room refuses the main thread: the manager calls the DAO from pool threads
    @Test
    fun newestBannerIsCurrentUpdatedInPlaceAndCleared() = Executors.newSingleThreadExecutor().submit {
        dao.insert(BannerNotification("issue-1", "type_download_ongoing", false, 0, "downloadUrl=u#xOx#metaUrl=m", 100))
        dao.insert(BannerNotification("audios", "type_audio_entries_added", true, 4, "audioAmount=3", 200))
        assertEquals("audios", dao.getCurrent()!!.id)

        // the download finishes: same id, new type (saveBannerAsync's update), and it was saved later than the other
        dao.update("issue-1", "type_download_successful", true, 6, "downloadUrl=u")
        val updated = dao.findById("issue-1")!!
        assertEquals(BannerNotification("issue-1", "type_download_successful", true, 6, "downloadUrl=u", 100), updated)
        assertFalse(dao.getCurrent()!!.id == "issue-1")

        // saving the same id again replaces the row
        dao.insert(BannerNotification("issue-1", "type_download_failed", false, 0, "", 300))
        assertEquals("type_download_failed", dao.getCurrent()!!.type)

        dao.deleteAll()
        assertNull(dao.getCurrent())
        assertNull(dao.findById("audios"))
    }.get().let { }
}
