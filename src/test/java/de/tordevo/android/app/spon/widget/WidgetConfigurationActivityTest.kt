package de.tordevo.android.app.spon.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.preference.ListPreference
import android.preference.PreferenceActivity
import de.tordevo.android.app.spon.widget.WidgetTestSupport.PACKAGE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J14: the configuration screen stores the choices the widgets read and returns the widget id. */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigurationActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun choiceIsStoredAndWidgetIdReturned() {
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        Robolectric.buildActivity(Class.forName(ACTIVITY) as Class<PreferenceActivity>, intent).setup().use { controller ->
            val activity = controller.get()
            (activity.findPreference("widget_config_image_size") as ListPreference).value = "large"

            val config = WidgetTestSupport.widgetConfig(app)
            assertEquals("large", config.getString("widget_config_image_size", null))
            // opening the screen stores the defaults, so the providers' update no longer skips
            assertEquals("300000", config.getString("widget_config_update_interval", null))
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        }
    }

    companion object {
        const val ACTIVITY = "$PACKAGE.widget.WidgetConfigurationActivity"
    }
}
