package de.tordevo.android.app.spon.widget

import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import com.sun.net.httpserver.HttpServer
import de.android.elffreunde.R
import de.tordevo.android.app.spon.widget.WidgetTestSupport.PACKAGE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J12: the small widget loads its feed from the stand-in and flips through the headlines. */
@RunWith(RobolectricTestRunner::class)
class SmallWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = WidgetTestSupport.startFeedServer()
        WidgetTestSupport.widgetConfig(app).edit().putString("widget_config_update_interval", "300000").commit()
    }

    @After
    fun tearDown() {
        WidgetTestSupport.runJob(JOB, "ACTION_TEAR_DOWN")
        server.stop(0)
    }

    private fun widgetView(id: Int): View = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(id)

    @Test
    fun headlinesOfTheDefaultFeedFillTheFlipper() {
        WidgetTestSupport.setHomeUrl("http://127.0.0.1:${server.address.port}/")
        val id = WidgetTestSupport.placeWidget(app, PROVIDER, R.layout.appwidget_small_busy)

        WidgetTestSupport.runJob(JOB, "ACTION_LOAD_DATA")

        assertTrue(WidgetTestSupport.idleUntil {
            (widgetView(id).findViewById<ViewFlipper>(R.id.newsFlipper)?.childCount ?: 0) > 1
        })
        val flipper = widgetView(id).findViewById<ViewFlipper>(R.id.newsFlipper)
        // the feed's five items, newest first; the headline is the title after the kicker
        assertEquals(5, flipper.childCount)
        assertEquals("Festival kürt seinen Gewinnerfilm",
            flipper.getChildAt(0).findViewById<TextView>(R.id.newsHeadline).text.toString())
        assertEquals("Kino", flipper.getChildAt(0).findViewById<TextView>(R.id.news_upper_headline).text.toString())
    }

    @Test
    fun aFeedThatFailsToLoadShowsTheReloadView() {
        WidgetTestSupport.setHomeUrl("http://127.0.0.1:${server.address.port}/gone/")
        val id = WidgetTestSupport.placeWidget(app, PROVIDER, R.layout.appwidget_small_busy)

        WidgetTestSupport.runJob(JOB, "ACTION_LOAD_DATA")

        assertTrue(WidgetTestSupport.idleUntil { widgetView(id).findViewById<View>(R.id.widget_reload) != null })
    }

    companion object {
        const val PROVIDER = "$PACKAGE.widget.small_widget.SmallWidgetProvider"
        const val JOB = "$PACKAGE.widget.small_widget.SmallWidgetJobIntentService"
    }
}
