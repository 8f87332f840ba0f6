package de.tordevo.android.app.spon.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Looper
import androidx.core.app.JobIntentService
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.FeedRoutes
import java.net.InetSocketAddress

/**
 * What the widget tests share. The widget classes are reached by name: until they (and the
 * MainApplication they call) are in the build, the tests are skipped instead of breaking the
 * test compile.
 */
internal object WidgetTestSupport {
    const val PACKAGE = "de.tordevo.android.app.spon"


    /** The feed stand-in on a free local port; the widgets' feed URLs follow the home URL setting. */
    fun startFeedServer(): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/feeds/", FeedRoutes::handle)
            start()
        }

    fun setHomeUrl(url: String) {
        Class.forName("app.preferences.AppPreferences").getMethod("setDevHomeUrl", String::class.java).invoke(null, url)
    }

    fun widgetConfig(app: Application) =
        app.getSharedPreferences(app.packageName + "_widget_config", 0)

    @Suppress("UNCHECKED_CAST")
    fun placeWidget(app: Application, providerClass: String, layout: Int): Int =
        shadowOf(AppWidgetManager.getInstance(app))
            .createWidget(Class.forName(providerClass) as Class<out AppWidgetProvider>, layout)

    /** Runs one queued widget action in the provider's job service, as the job scheduler would. */
    fun runJob(serviceClass: String, action: String) {
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(serviceClass) as Class<JobIntentService>).create().get()
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }
            .invoke(service, Intent(action))
    }

    /** Lets the feed load (a background task that reports on the main thread) finish. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }
}
