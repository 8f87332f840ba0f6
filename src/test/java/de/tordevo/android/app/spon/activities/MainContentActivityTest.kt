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
import app.audio.AudioRequest
import app.navigation.NavigationFragmentAction
import app.navigation.NavigationFragmentsCtrl
import app.util.TabMapper
import app.util.UrlUtils
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.FontSizeDialogFragment
import androidx.appcompat.app.AlertDialog
import billing.PurchaseHolder
import com.google.android.material.appbar.MaterialToolbar
import de.tordevo.android.app.spon.audio.AppAudioService
import de.tordevo.android.app.spon.push.awaitCondition
import de.tordevo.android.app.spon.push.startPushServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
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
    fun submittedOnboardingMarksTheOnboardingAsSeenAndRegistersOnlyTheChosenPushTags() {
        AppPreferences.setHasSeenOnboardingAppStart(false)
        AppPreferences.setNewC2dmToken("device-1")
        val (server, routes) = startPushServer()
        try {
            val activity = start(plainIntent()).get()
            activity.bridge(R.id.top_level_webview_01).sendMessage("""{"id":"SubmitOnboarding","pushTags":""" +
                """[{"tag":"elf_liveticker","isSubscribed":true},{"tag":"elf_eilmeldung","isSubscribed":false}],""" +
                """"postponePermissionDialog":true}""")
            ShadowLooper.idleMainLooper()

            assertTrue(AppPreferences.hasSeenOnboardingAppStart())
            // the chosen topic and the default not declined reach the push API, the declined default does not
            awaitCondition { routes.tags("device-1").isNotEmpty() }
            assertEquals(setOf("elf_11freunde_issue", "elf_liveticker"), routes.tags("device-1"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun bottomToolBarSendsItsActionsToThePageAndPlaysThePageAudio() {
        val url = UrlUtils.getHomeUrl() + "politik/ein-artikel"
        val activity = start(IntentFactory.createInternalIntent(ShareTextPayload(url), RuntimeEnvironment.getApplication())).get()
        val article = activity.bridge(R.id.lower_level_webview)
        article.sendPageContext("""{"documentId":"doc-7","url":"$url","isBookmarkEnabled":true,"isGiftArticleEnabled":true,""" +
            """"isAudioEnabled":true,"clip":{"audioUrl":"http://127.0.0.1:8080/audio/a1.mp3","headline":"Im Ohr","posterUrl":""}}""")
        NavigationFragmentsCtrl().updateNavigationFragments(activity, url, WebViewInstance.LOWER_LEVEL_WEB_VIEW, false)
        activity.supportFragmentManager.executePendingTransactions()
        ShadowLooper.idleMainLooper()
        val toolBar = activity.supportFragmentManager.findFragmentById(R.id.bottom_nav_fragment_container)!!
            .requireView().findViewById<MaterialToolbar>(R.id.toolbar_fragment)
        val sentToPage = { shadowOf(activity.webView(R.id.lower_level_webview)).lastLoadedUrl }
        fun tap(itemId: Int): String {
            toolBar.menu.performIdentifierAction(itemId, 0)
            ShadowLooper.idleMainLooper()
            return sentToPage()
        }

        assertEquals("""javascript:window.navigator.webBridge.sendMessage('{"id":"AddBookmark","documentId":"doc-7"}')""",
            tap(R.id.action_bookmark))
        article.sendMessage("""{"id":"BookmarkStatus","isBookmarked":true}""")
        ShadowLooper.idleMainLooper()
        assertTrue(tap(R.id.action_bookmark).contains(""""id":"DeleteBookmark","documentId":"doc-7""""))
        val gift = tap(R.id.action_gift_article)
        assertTrue(gift, gift.contains(""""CreateGiftArticle","documentId":"doc-7","documentUrl":"${url.replace("/", "\\\\/")}""""))

        // the audio popup's choices
        activity.onNavigationFragmentAction(NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.popup_choice_add_to_playlist, null, null)
        assertTrue(sentToPage().contains(""""id":"AddDocumentAudioToPlaylist""""))
        activity.onNavigationFragmentAction(NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.popup_choice_play_audio, null, null)
        val service = shadowOf(activity).nextStartedService
        assertEquals(AppAudioService::class.java.name, service.component!!.className)
        assertEquals("Im Ohr", (service.getSerializableExtra("audioRequest") as AudioRequest).headline)
    }

    @Test
    fun purchaseBeforeBillingAnsweredEndsUnpaidWithTheBillingMessage() {
        // no purchases known yet: Play Billing has not answered
        PurchaseHolder::class.java.getDeclaredField("purchases").apply { isAccessible = true }.set(null, null)
        val activity = start(plainIntent()).get()

        activity.bridge(R.id.top_level_webview_01).triggerInAppPurchase("""{"productId":"abo_monat","isSubscription":true}""")
        ShadowLooper.idleMainLooper()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.billing_connection_error_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertFalse(PurchaseHolder.INSTANCE.hasPurchases())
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
