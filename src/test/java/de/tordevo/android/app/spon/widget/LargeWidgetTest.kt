package de.tordevo.android.app.spon.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import de.android.elffreunde.R
import de.tordevo.android.app.spon.widget.WidgetTestSupport.PACKAGE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J13: the large widget loads the selected feed and its list service delivers the rows. */
@RunWith(RobolectricTestRunner::class)
class LargeWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = WidgetTestSupport.startFeedServer()
        WidgetTestSupport.setHomeUrl("http://127.0.0.1:${server.address.port}/")
        // one section instead of the home feed, text-only rows
        WidgetTestSupport.widgetConfig(app).edit()
            .putString("widget_config_update_interval", "300000")
            .putBoolean("widget_config_all_feeds", false)
            .putString("widget_config_feed_source", "sport")
            .putString("widget_config_image_size", "none")
            .commit()
    }

    @After
    fun tearDown() {
        WidgetTestSupport.runJob(JOB, "ACTION_TEAR_DOWN")
        server.stop(0)
    }

    @Test
    fun sportFeedFillsTheNewsList() {
        val id = WidgetTestSupport.placeWidget(app, PROVIDER, R.layout.appwidget_large_busy)

        WidgetTestSupport.runJob(JOB, "ACTION_LOAD_DATA_FORCE")

        // content layout (with the list) once the load is done
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        assertTrue(WidgetTestSupport.idleUntil { manager.getViewFor(id).findViewById<android.view.View>(R.id.newsList) != null })

        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(LIST_SERVICE) as Class<RemoteViewsService>).create().get()
        val factory = service.onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        val row = factory.getViewAt(0).apply(app, FrameLayout(app))
        assertEquals("Aufsteiger gewinnt das Derby", row.findViewById<TextView>(R.id.mmTextNewsHeadline).text.toString())
        // the feed's name replaces the item's category, shown in the meta line
        assertTrue(row.findViewById<TextView>(R.id.mmTextNewsMeta).text.toString().isNotEmpty())
        assertNotNull(row.findViewById<android.view.View>(R.id.mmTextWidgetRow))
    }

    companion object {
        const val PROVIDER = "$PACKAGE.widget.large_widget.LargeWidgetProvider"
        const val JOB = "$PACKAGE.widget.large_widget.LargeWidgetJobIntentService"
        const val LIST_SERVICE = "$PACKAGE.widget.large_widget.LargeWidgetRemoteViewsService"
    }
}
