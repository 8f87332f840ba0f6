package de.tordevo.android.app.spon.activities

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import app.util.UrlUtils
import de.android.elffreunde.R
import de.tordevo.android.app.spon.layout.SubtitledCheckBox
import oa.SettingsItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Developer settings: a switch sets its preference; a home URL override is what the app then loads after the restart. */
@RunWith(RobolectricTestRunner::class)
class DeveloperSettingsActivityTest {

    private fun rows(activity: DeveloperSettingsActivity): List<View> {
        val settings = activity.findViewById<LinearLayout>(R.id.settings_view)
        return (0 until settings.childCount).map { settings.getChildAt(it) }
    }

    @Test
    fun theCacheBusterSwitchSetsItsPreference() {
        val activity = Robolectric.buildActivity(DeveloperSettingsActivity::class.java).setup().get()
        assertFalse(AppPreferences.isDevCacheBusterEnabled())
        val cacheBuster = rows(activity).filterIsInstance<SubtitledCheckBox>().single {
            it.findViewById<TextView>(R.id.subtitled_checkbox_title).text == activity.getString(R.string.dev_settings_cache_buster_checkbox_title)
        }
        cacheBuster.findViewById<CheckBox>(R.id.subtitled_checkbox).performClick()
        assertTrue(AppPreferences.isDevCacheBusterEnabled())
    }

    @Test
    fun aHomeUrlOverrideRestartsIntoTheNewHome() {
        AppPreferences.setPersonalizeDev(true)
        val activity = Robolectric.buildActivity(DeveloperSettingsActivity::class.java).setup().get()
        rows(activity).filterIsInstance<SettingsItemView>()
            .single { it.text == activity.getString(R.string.dev_settings_home_url_title) }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val urlDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = findEditText(urlDialog.window!!.decorView)!!
        assertEquals("http://127.0.0.1:8080/", input.text.toString())
        input.setText("http://127.0.0.1:8080/dev")
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("http://127.0.0.1:8080/dev/", UrlUtils.getHomeUrl())
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainContentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
