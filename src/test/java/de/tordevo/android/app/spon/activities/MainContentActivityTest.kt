package de.tordevo.android.app.spon.activities

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import android.view.View
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import app.preferences.AppPreferences
import app.util.TabMapper
import app.util.UrlUtils
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.FontSizeDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import transition.IntentFactory
import transition.ShareTextPayload
import webui.AndroidBridge
import webui.WebViewInstance

/** The main screen as IntentFactory opens it: which web view loads what, and the page bridge's commands. */
@RunWith(RobolectricTestRunner::class)
class MainContentActivityTest {

    @Before
    fun initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
    }

    private fun start(intent: Intent): ActivityController<MainContentActivity> =
        Robolectric.buildActivity(MainContentActivity::class.java, intent).setup()

    /** Created only: the pages load on create; on resume the app calls into the page through a javascript: URL. */
    private fun create(intent: Intent): ActivityController<MainContentActivity> =
        Robolectric.buildActivity(MainContentActivity::class.java, intent).create()

    private fun ActivityController<MainContentActivity>.finishSetup() = start().postCreate(null).resume().visible()

    private fun plainIntent() = Intent(RuntimeEnvironment.getApplication(), MainContentActivity::class.java)

    private fun MainContentActivity.webView(id: Int) = findViewById<WebView>(id)

    private fun MainContentActivity.isShown(swipeRefreshId: Int) =
        findViewById<SwipeRefreshLayout>(swipeRefreshId).visibility == View.VISIBLE

    /** The page calls window.androidBridge.<method>(json) in the web view of the given id. */
    private fun MainContentActivity.bridge(webViewId: Int) =
        shadowOf(webView(webViewId)).getJavascriptInterface("androidBridge") as AndroidBridge

    @Test
    fun firstStartLoadsTheHomePageIntoTheFirstTab() {
        val controller = create(plainIntent())
        val activity = controller.get()
        assertTrue(shadowOf(activity.webView(R.id.top_level_webview_01)).lastLoadedUrl.startsWith(UrlUtils.getHomeUrl()))

        controller.finishSetup()
        assertTrue(activity.isShown(R.id.top_level_swipe_refresh_01))
    }

    @Test
    fun deepLinkFromIntentFactoryOpensInTheArticleWebViewAndBackReturnsToTheTab() {
        val url = UrlUtils.getHomeUrl() + "politik/ein-artikel"
        val context = RuntimeEnvironment.getApplication() as MainApplication
        val controller = create(IntentFactory.createInternalIntent(ShareTextPayload(url), context))
        val activity = controller.get()
        ShadowLooper.idleMainLooper()
        assertEquals(url, shadowOf(activity.webView(R.id.lower_level_webview)).lastLoadedUrl)

        controller.finishSetup()
        assertTrue(activity.isShown(R.id.lower_level_swipe_refresh))

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isShown(R.id.top_level_swipe_refresh_01))
    }

    @Test
    fun launcherShortcutOpensItsTabAndSurvivesRecreation() {
        val intent = plainIntent().putExtra(
            MainApplication.getInstance().targetWebviewInstanceExtraKey, WebViewInstance.TOP_LEVEL_WEB_VIEW_03
        )
        val controller = create(intent)
        ShadowLooper.idleMainLooper()
        assertEquals(
            TabMapper.getInstanceUrl(WebViewInstance.TOP_LEVEL_WEB_VIEW_03),
            shadowOf(controller.get().webView(R.id.top_level_webview_03)).lastLoadedUrl
        )

        controller.finishSetup()
        assertTrue(controller.get().isShown(R.id.top_level_swipe_refresh_03))

        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertTrue(controller.get().isShown(R.id.top_level_swipe_refresh_03))
    }

    @Test
    fun appNavigationFontSizeOpensTheFontSizeDialog() {
        val activity = start(plainIntent()).get()

        activity.bridge(R.id.top_level_webview_01).sendMessage("""{"id":"AppNavigation","target":"fontsize"}""")
        ShadowLooper.idleMainLooper()

        assertTrue(activity.supportFragmentManager.fragments.any { it is FontSizeDialogFragment })
    }

    @Test
    fun shareLinkOpensTheShareSheetWithTheLink() {
        val activity = start(plainIntent()).get()

        activity.bridge(R.id.top_level_webview_01)
            .sendMessage("""{"id":"ShareLink","title":"Ein Titel","link":"http://127.0.0.1:8080/a.html"}""")
        ShadowLooper.idleMainLooper()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertNotNull(send)
        assertTrue(send!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("http://127.0.0.1:8080/a.html"))
    }

    @Test
    fun submittedOnboardingMarksTheOnboardingAsSeenAndHandsOverThePushTags() {
        AppPreferences.setHasSeenOnboardingAppStart(false)
        val activity = start(plainIntent()).get()

        activity.bridge(R.id.top_level_webview_01).sendMessage(
            """{"id":"SubmitOnboarding","pushTags":["eilmeldungen",{"sport":false}],"postponePermissionDialog":true}"""
        )
        ShadowLooper.idleMainLooper()

        assertTrue(AppPreferences.hasSeenOnboardingAppStart())
        assertEquals(listOf("eilmeldungen"), AppPreferences.getPushPendingOnboardingTags())
    }

    @Test
    fun webViewsIdentifyTheApp() {
        val activity = start(plainIntent()).get()
        val webView = activity.webView(R.id.top_level_webview_01)

        assertTrue(webView.settings.userAgentString.endsWith(" " + activity.getString(R.string.app_recognition) + " 5.122092"))
    }

    @Test
    fun externalLinkLeavesTheAppAndInternalLinkOpensInTheArticleWebView() {
        val activity = start(plainIntent()).get()
        val webView = activity.webView(R.id.top_level_webview_01)
        val client = shadowOf(webView).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/fremd"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/fremd", view.dataString)

        val article = UrlUtils.getHomeUrl() + "kultur/ein-artikel"
        client.shouldOverrideUrlLoading(webView, article)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isShown(R.id.lower_level_swipe_refresh))
        assertTrue(shadowOf(activity.webView(R.id.lower_level_webview)).lastLoadedUrl.startsWith(article))
    }

    @Test
    fun networkErrorOfThePageShowsTheNotice() {
        val activity = start(plainIntent()).get()
        val webView = activity.webView(R.id.top_level_webview_01)
        val client = shadowOf(webView).webViewClient
        val url = UrlUtils.getHomeUrl()

        client.onPageStarted(webView, url, null)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url)
        ShadowLooper.idleMainLooper()

        val notice = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.web_util_page_load_error), notice.text.toString())
    }

    @Test
    fun invalidateCookiesDropsTheCookies() {
        val activity = start(plainIntent()).get()
        CookieManager.getInstance().setCookie(UrlUtils.getHomeUrl(), "session=1")

        activity.bridge(R.id.top_level_webview_01).invalidateCookies("{}")

        assertEquals(null, CookieManager.getInstance().getCookie(UrlUtils.getHomeUrl()))
    }

    @Test
    fun triggerDownloadOfAnIssueEnqueuesThePublicationDownload() {
        val activity = start(plainIntent()).get()

        activity.bridge(R.id.top_level_webview_01).triggerDownload(
            """{"collection":"issue","type":"html","url":"http://127.0.0.1:8080/issues/1.zip","metaUrl":"http://127.0.0.1:8080/issues/1.json"}"""
        )
        ShadowLooper.idleMainLooper()

        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("publication_download_work").get()
        assertEquals(1, work.size)
        assertTrue(work[0].state != WorkInfo.State.CANCELLED)
    }
}
