package de.tordevo.android.app.spon.activities

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Onboarding: pages turn with their texts, the last page offers the close button; closing goes back to settings or on to main content. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    @Test
    fun lastPageClosesBackToSettings() {
        val intent = Intent().putExtra(MainApplication.getInstance().calledFromSettingsExtraKey, true)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val titles = activity.resources.getStringArray(R.array.onboarding_titles)
        val title = activity.findViewById<TextView>(R.id.overlay_title)
        val close = activity.findViewById<Button>(R.id.btnClose)
        assertEquals(titles[0], title.text.toString())
        assertEquals(View.GONE, close.visibility)

        val pager = activity.findViewById<ViewPager>(R.id.pager)
        pager.currentItem = pager.adapter!!.count - 1
        assertEquals(titles.last(), title.text.toString())
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun permanentCloseOpensMainContent() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.permanent_close_button_layout).performClick()
        assertEquals(MainContentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
