package de.tordevo.android.app.spon.activities

import android.widget.LinearLayout
import de.android.elffreunde.R
import de.tordevo.android.app.spon.push.PushSettingsActivity
import de.tordevo.android.app.spon.push.sports.SportsPushSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import views.SettingsLinkView

/** Push settings chooser: its two links open the editorial and the sports push settings. */
@RunWith(RobolectricTestRunner::class)
class PushSettingsOptionsActivityTest {

    @Test
    fun linksOpenTheTwoPushSettings() {
        val activity = Robolectric.buildActivity(PushSettingsOptionsActivity::class.java).setup().get()
        val settings = activity.findViewById<LinearLayout>(R.id.settings_view)
        val links = (0 until settings.childCount).map { settings.getChildAt(it) }.filterIsInstance<SettingsLinkView>()
        assertEquals(listOf(activity.getString(R.string.push_settings_link), activity.getString(R.string.push_sports_settings_link)),
            links.map { it.text.toString() })
        links[0].performClick()
        assertEquals(PushSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        links[1].performClick()
        assertEquals(SportsPushSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
