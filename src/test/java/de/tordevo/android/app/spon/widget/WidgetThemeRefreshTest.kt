package de.tordevo.android.app.spon.widget

import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.PowerManager
import androidx.core.app.JobIntentService
import de.android.elffreunde.R
import de.tordevo.android.app.spon.widget.WidgetTestSupport.PACKAGE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J15: a power-save change (which switches the system dark mode) reloads the widgets only while the app follows the system. */
@RunWith(RobolectricTestRunner::class)
class WidgetThemeRefreshTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jobs = app.getSystemService(JobScheduler::class.java)

    private fun powerSaveChangedQueues(darkModeSetting: String): Set<Int> {
        Class.forName("app.preferences.AppPreferences").getMethod("setDarkModeCurrentSetting", String::class.java)
            .invoke(null, darkModeSetting)
        jobs.cancelAll()
        // JobIntentService keeps one enqueuer per service statically, holding the JobScheduler of the
        // first test that used it: forget them, so this test's scheduler receives the work
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        for (receiver in listOf(THEME_RECEIVER, POWER_SAVE_RECEIVER)) {
            (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver)
                .onReceive(app, Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        }
        return jobs.allPendingJobs.map { it.id }.toSet()
    }

    @Test
    fun widgetsReloadOnlyWhenFollowingTheSystem() {
        WidgetTestSupport.placeWidget(app, "$PACKAGE.widget.small_widget.SmallWidgetProvider", R.layout.appwidget_small_busy)
        WidgetTestSupport.placeWidget(app, "$PACKAGE.widget.large_widget.LargeWidgetProvider", R.layout.appwidget_large_busy)

        // the job ids of the small and the large widget's JobIntentService
        assertEquals(setOf(735642785, 735642252), powerSaveChangedQueues("dark_mode_system"))
        assertEquals(emptySet<Int>(), powerSaveChangedQueues("dark_mode_off"))
    }

    companion object {
        const val THEME_RECEIVER = "$PACKAGE.widget.large_widget.ThemeChangeReceiver"
        const val POWER_SAVE_RECEIVER = "$PACKAGE.widget.small_widget.PowerSaveReceiver"
    }
}
