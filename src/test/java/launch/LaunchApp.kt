package launch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubserver.AudioRoutes
import stubserver.AutoRoutes
import stubserver.FeedRoutes
import stubserver.MainRoutes
import stubserver.PaywallRoutes
import stubserver.PlaylistSyncRoutes
import stubserver.PublicationRoutes
import stubserver.PushRoutes
import stubserver.StubServer
import stubserver.TrackingRoutes
import java.io.File
import java.net.URI
import java.util.Properties

/**
 * Starts the app's launcher activity (from the merged manifest) under Robolectric, prints its view tree
 * and writes a screenshot to target/launch/screenshot.png. Not a test: its name matches no surefire include.
 * Before the Application starts, the local stand-in server (stubs/server) starts with every area's routes on
 * the port of the app's settings; the requests it received are printed at the end.
 *   mvn -q test -Dtest=LaunchApp            (through surefire)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [LaunchApp.PageUrlShadowWebView::class])
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        println("[launch] application ${app.javaClass.name}, launcher ${intent.component!!.className}")
        // An activity that only routes (the splash screen) finishes in onCreate with an intent to the
        // next screen: follow such intents, and show the first activity that stays.
        var next: android.content.Intent = intent
        var created: org.robolectric.android.controller.ActivityController<android.app.Activity>
        while (true) {
            val name = next.component!!.className
            @Suppress("UNCHECKED_CAST")
            val cls = runCatching { Class.forName(name) as Class<android.app.Activity> }.getOrNull()
                ?: return println("[launch] $name is not in the build yet")
            created = Robolectric.buildActivity(cls, next).create()
            if (!created.get().isFinishing) break
            next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
                ?: return println("[launch] ${cls.simpleName} finished without starting an activity")
            println("[launch] ${cls.simpleName} -> ${next.component!!.className} ${next.extras?.keySet()?.toList() ?: emptyList<String>()}")
        }
        created.start().postCreate(null).resume().visible().use { controller ->
            val root = controller.get().window.decorView
            reportPageLoad(root)
            // the app leaves the onboarding through a blank page, then shows the home page
            if (submitOnboarding(root)) while (reportPageLoad(root)) Unit
            dump(root, 0)
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("launch.out", "target/launch/screenshot.png"))
            out.parentFile.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[launch] ${root.width}x${root.height} screenshot: ${out.absolutePath}")
        }
    }

    /**
     * Robolectric's WebView loads nothing: as the engine would, report the page load of the page URL the
     * visible web view was given (not a javascript: call) to its WebViewClient.
     */
    private fun reportPageLoad(root: View): Boolean {
        val webView = visibleWebView(root) ?: return false
        val shadow = Shadow.extract<PageUrlShadowWebView>(webView)
        val url = shadow.pageUrl?.takeIf { it != shadow.reportedUrl } ?: return false
        shadow.reportedUrl = url
        val client = org.robolectric.Shadows.shadowOf(webView).webViewClient
        println("[launch] page load of ${webView.resources.getResourceEntryName(webView.id)}: $url")
        client.onPageStarted(webView, url, null)
        client.onPageCommitVisible(webView, url)
        client.onPageFinished(webView, url)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        return true
    }

    /** A new user first sees the onboarding page: its button is tapped, which sends the page's message to the bridge. */
    private fun submitOnboarding(root: View): Boolean {
        val webView = visibleWebView(root) ?: return false
        if (Shadow.extract<PageUrlShadowWebView>(webView).pageUrl?.contains("/onboarding/") != true) return false
        val bridge = org.robolectric.Shadows.shadowOf(webView).getJavascriptInterface("androidBridge") as webui.AndroidBridge
        println("[launch] onboarding page: its button tapped")
        bridge.sendMessage("""{"id":"SubmitOnboarding","pushTags":[{"tag":"elf_liveticker","isSubscribed":true},""" +
            """{"tag":"elf_eilmeldung","isSubscribed":false}],"postponePermissionDialog":false}""")
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        return true
    }

    private fun visibleWebView(root: View) = webViews(root).firstOrNull { it.isShown }

    private fun webViews(v: View): List<android.webkit.WebView> = when (v) {
        is android.webkit.WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dump(v: View, depth: Int) {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? android.widget.TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("[launch] " + "  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text +
            " ${v.width}x${v.height}" + if (v.visibility != View.VISIBLE) " (hidden)" else "")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    /** Robolectric's WebView, keeping the last page URL it was given (a javascript: call loads no page). */
    @Implements(android.webkit.WebView::class)
    class PageUrlShadowWebView : ShadowWebView() {
        var pageUrl: String? = null
        var reportedUrl: String? = null

        @Implementation
        override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
            if (!url.startsWith("javascript:")) pageUrl = url
            super.loadUrl(url, additionalHttpHeaders)
        }

        /** As the engine does once the page's content is drawn. */
        @Implementation
        fun postVisualStateCallback(requestId: Long, callback: android.webkit.WebView.VisualStateCallback) {
            callback.onComplete(requestId)
        }
    }

    companion object {
        private var server: StubServer? = null

        /** The stand-in with every area's routes, on the port of home_url (src/main/assets/application.properties). */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            val settings = Properties().apply { File("src/main/assets/application.properties").reader().use { load(it) } }
            val stub = StubServer.startFor(settings.getProperty("home_url"))
            MainRoutes.register(stub)
            FeedRoutes.register(stub)
            PublicationRoutes.register(stub)
            PushRoutes.register(stub)
            PlaylistSyncRoutes.register(stub)
            AudioRoutes.register(stub)
            AutoRoutes.register(stub)
            TrackingRoutes.register(stub, "szm")
            TrackingRoutes.register(stub, "oewa")
            val cm = settings.getProperty("customer_management_base_url") + settings.getProperty("customer_management_plenigo_add_endpoint")
            PaywallRoutes.register(stub, URI.create(cm).path)
            server = stub
            println("[launch] stand-in server ${stub.url()}")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.received("")?.forEach { println("[launch] stand-in received ${it.method} ${it.path}") }
            server?.stop()
        }

        /** Also startable without surefire: java -cp <test classpath> proto.LaunchAppKt ... see README.md */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val r = JUnitCore.runClasses(LaunchApp::class.java)
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
