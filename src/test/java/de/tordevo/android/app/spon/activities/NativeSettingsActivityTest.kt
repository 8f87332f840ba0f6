package de.tordevo.android.app.spon.activities

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import app.util.ConfigKeys
import de.android.elffreunde.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import widget.CustomDeveloperLinkView

/** App info screen: twelve quick taps on the version label open the key dialog; the right key unlocks the developer link. */
@RunWith(RobolectricTestRunner::class)
class NativeSettingsActivityTest {

    private fun enterKey(key: String): NativeSettingsActivity {
        val activity = Robolectric.buildActivity(NativeSettingsActivity::class.java).setup().get()
        val settings = activity.findViewById<LinearLayout>(R.id.settings_view)
        val version = settings.getChildAt(0) as TextView
        repeat(11) { version.performClick() }
        assertNull(ShadowDialog.getLatestDialog())
        version.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(dialog.window!!.decorView)!!.setText(key)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun developerLink(activity: NativeSettingsActivity): CustomDeveloperLinkView? {
        val settings = activity.findViewById<LinearLayout>(R.id.settings_view)
        return (0 until settings.childCount).map { settings.getChildAt(it) }.filterIsInstance<CustomDeveloperLinkView>()
            .firstOrNull { it.text == activity.getString(R.string.developer_settings_link) }
    }

    @Test
    fun theRightKeyUnlocksTheDeveloperLink() {
        val activity = enterKey(ConfigKeys.secondKey)
        assertTrue(AppPreferences.isPersonalizeDev())
        val link = developerLink(activity)!!
        link.performClick()
        assertEquals(DeveloperSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongKeyUnlocksNothing() {
        val activity = enterKey(ConfigKeys.secondKey + "x")
        assertFalse(AppPreferences.isPersonalizeDev() || AppPreferences.isPersonalizeIqdDev())
        assertNull(developerLink(activity))
    }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
