package de.tordevo.android.app.spon.push

import android.content.DialogInterface
import android.os.Looper
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.work.WorkManager
import app.preferences.AppPreferences
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.push.sports.SportsPushSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import preference.CheckPreference
import preference.GroupPreference
import push.preferences.PushPreferenceGroup
import stubserver.PushRoutes
import stubserver.StubServer
import subscriptions.PushSettings
import subscriptions.SubscriptionListener
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class PushSettingsActivityTest {

    private val app = MainApplication.getInstance()
    private lateinit var server: StubServer
    private lateinit var routes: PushRoutes

    @Before
    fun setUp() {
        initTestWorkManager()
        startPushServer().let { (s, r) -> server = s; routes = r }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun withoutPlayServicesTheErrorDialogShowsAndOkClosesTheScreen() {
        Robolectric.buildActivity(PushSettingsActivity::class.java).setup().use { controller ->
            // Robolectric's device has no usable Play services: the error dialog instead of the topics
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals(0, controller.get().findViewById<LinearLayout>(R.id.settings_view).childCount)

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(controller.get().isFinishing)
        }
    }

    /** Loads a topic repository's tree from the stand-in. */
    private fun load(repository: PushSettings): PushPreferenceGroup {
        val loaded = CompletableFuture<PushPreferenceGroup?>()
        val listener = SubscriptionListener { loaded.complete(it) }
        repository.requestSubscriptions(WeakReference(listener))
        return awaitWithMainLooper(loaded)!!
    }

    private fun groupIntent(activity: Class<*>, root: PushPreferenceGroup) = android.content.Intent(app, activity)
        .putExtra("startingGroupName", root.displayName)
        .putStringArrayListExtra("pushsubscriptions", arrayListOf())

    @Test
    fun sportsTopicsLoadIntoTheSportsScreen() {
        val root = load(app.sportsRepository)

        Robolectric.buildActivity(SportsPushSettingsActivity::class.java, groupIntent(SportsPushSettingsActivity::class.java, root)).setup().use {
            val rows = it.get().findViewById<LinearLayout>(R.id.settings_view)
            val groups = (0 until rows.childCount).map { i -> rows.getChildAt(i) }.filterIsInstance<GroupPreference>()
            assertEquals(listOf("Teams", "Spiele"), groups.map { g -> g.title.toString() })
        }
    }

    @Test
    fun topicsLoadIntoTheScreenAndASwitchedTopicReachesTheServer() {
        val root = load(app.editorialRepository)
        AppPreferences.setNewC2dmToken("device-1")

        Robolectric.buildActivity(PushSettingsActivity::class.java, groupIntent(PushSettingsActivity::class.java, root)).setup().use { controller ->
            val rows = controller.get().findViewById<LinearLayout>(R.id.settings_view)
            val checks = (0 until rows.childCount).map { rows.getChildAt(it) }.filterIsInstance<CheckPreference>()
            assertEquals(listOf("Eilmeldungen", "Neues Heft", "Liveticker", "Empfehlungen"), checks.map { it.title.toString() })

            rows.findViewById<SwitchCompat>(R.id.custom_preference_switch_button).isChecked = true
            checks.first { it.title == "Liveticker" }.findViewById<CheckBox>(R.id.custom_preference_checkbox).isChecked = true
            controller.pause()
        }
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("mutually_exclusive_push_delivery_work").get() }
        awaitCondition { work().isNotEmpty() && work().all { it.state.isFinished } }
        assertEquals(setOf("elf_liveticker"), routes.tags("device-1"))
    }
}
