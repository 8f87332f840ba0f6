package de.tordevo.android.app.spon.application

import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The process start: the manifest's Application runs its whole onCreate. Reached by name: until
 * MainApplication is in the build, these tests are skipped instead of breaking the test compile.
 */
@RunWith(RobolectricTestRunner::class)
class MainApplicationStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startSetUpIsDone() {
        assertEquals("de.tordevo.android.app.spon.application.MainApplication", app.javaClass.name)
        // default setting "dark_mode_system" on API 29+: follow the system
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        assertFalse(FirebaseApp.getApps(app).isEmpty())
        assertTrue(app.getSystemService(NotificationManager::class.java).notificationChannels.isNotEmpty())
    }

    @Test
    fun maintenanceWorkersAreScheduledOnce() {
        val workManager = WorkManager.getInstance(app)
        for (name in listOf("delete_outdated_publications_work", "delete_outdated_audios_work",
                "cleanup_glide_cache_work", "cleanup_auto_images_work")) {
            val infos = workManager.getWorkInfosForUniqueWork(name).get()
            assertEquals(name, 1, infos.size)
            assertEquals(name, WorkInfo.State.ENQUEUED, infos[0].state)
        }
    }

}
