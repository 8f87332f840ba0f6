/*
 * The main screen: the five tab web views, the article ("lower level") web view, the magazine sheet,
 * the top and bottom navigation fragments, banners and the floating audio player (both from
 * MediaHandlingActivity). WebViewController runs the web views; the page's bridge events come back
 * here through the host interfaces, and the native screens the page asks for are opened from here.
 */
package de.tordevo.android.app.spon.activities

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.audio.AudioRequest
import app.callbacks.LibraryHost
import app.callbacks.MessageListener
import app.callbacks.NavigationActivity
import app.callbacks.WebViewHost
import app.navigation.NavigationFragmentAction
import app.navigation.NavigationFragmentsCtrl
import app.preferences.AppPreferences
import app.push.PushTagParser
import app.premium.LinkAccountHelper
import app.premium.LinkAccountResult
import app.premium.LinkAccountResultHolder
import app.util.DarkModeDialog
import app.util.NavigationHelper
import app.util.PushSettingsLauncher
import app.util.UrlUtils
import billing.BillingHandler
import billing.BillingUpdateHandler
import billing.PurchaseHolder
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.billing.account_linking.LinkAccountWorker
import de.tordevo.android.app.spon.layout.FontSizeDialogFragment
import de.tordevo.android.app.spon.layout.PlayerControl
import de.tordevo.android.app.spon.push.fcm.PushTagManager
import de.tordevo.android.app.spon.rating.AppRatingPrompt
import hosts.NavigationHost
import hosts.WebHost
import interfaces.BottomBarOwner
import app.ui.media.MediaHandlingActivity
import transition.IntentFactory
import transition.ShareTextPayload
import webui.InAppPurchaseRequest
import webui.PageUrlBuilder
import webui.WebPageViewModel
import webui.WebViewController
import webui.WebViewInstance

class MainContentActivity : MediaHandlingActivity(), WebViewHost, MessageListener, NavigationActivity,
    LibraryHost, BottomBarOwner, PlayerControl, WebHost, NavigationHost {

    private val webViewController = WebViewController()
    private val navigationFragmentsCtrl = NavigationFragmentsCtrl()
    private var billingHandler: BillingHandler? = null
    private var billingUpdateHandler: BillingUpdateHandler? = null

    /** Shared with the navigation fragments (activityViewModels), filled by WebViewController. */
    private val webPageViewModel: WebPageViewModel by viewModels()

    override fun getLayoutResId(): Int = R.layout.activity_main_content

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigationFragmentsCtrl.registerNavigationFragmentListener(this)
        if (savedInstanceState != null) {
            webViewController.restoreState(savedInstanceState)
        }
        webViewController.setupWebViews(this, savedInstanceState)
        readIntent(intent)
        webViewController.handlePendingNavigation(this)
        AppRatingPrompt.maybeShowRating(this)
        startPurchaseResync()
        webPageViewModel.getAccessToken().observe(this) { linkPurchases(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
        webViewController.handlePendingNavigation(this)
    }

    /** Deep link URL, target tab and the other main-content extras IntentFactory and the pushes set. */
    private fun readIntent(intent: Intent?) {
        if (intent == null) return
        val application = MainApplication.getInstance()
        val deepLinkUrl = intent.getStringExtra(application.deepLinkUrlExtraKey)
        if (!deepLinkUrl.isNullOrEmpty()) {
            webViewController.setDeepLinkUrl(deepLinkUrl)
            intent.removeExtra(application.deepLinkUrlExtraKey)
        }
        val targetInstance = intent.getSerializableExtra(application.targetWebviewInstanceExtraKey) as WebViewInstance?
        if (targetInstance != null) {
            webViewController.setPendingInstance(targetInstance)
            intent.removeExtra(application.targetWebviewInstanceExtraKey)
        }
        // a push notification of a magazine opened: its badge on the bottom navigation goes
        val badgeKey = intent.getStringExtra(application.resetBottomNavigationBadgeExtraKey)
        if (badgeKey != null) {
            AppPreferences.removeBottomNavigationBadge(badgeKey)
            intent.removeExtra(application.resetBottomNavigationBadgeExtraKey)
            navigationFragmentsCtrl.updateBottomBadges(this)
        }
    }

    override fun onResume() {
        super.onResume()
        webViewController.onResume(this, false)
    }

    override fun onPause() {
        webViewController.onPause(this)
        super.onPause()
    }

    override fun onDestroy() {
        navigationFragmentsCtrl.unregisterNavigationFragmentListener(this)
        webViewController.onDestroy()
        billingHandler?.dispose()
        billingUpdateHandler?.dispose()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webViewController.saveState(this, outState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        webViewController.updateHistory(this)
    }

    /** Back walks the web views' history first; the first tab with nothing left closes the screen. */
    override fun onBackNavigation() {
        if (!webViewController.handleBackPressed(this)) {
            finishScreen()
        }
    }

    fun getWebViewController(): WebViewController = webViewController

    // --- page → host (app.callbacks.WebViewHost) ---

    override fun updateFindResult(result: String) {
        navigationFragmentsCtrl.sendSearchResults(this, result)
    }

    override fun onContentFinishedLoading(instance: WebViewInstance) {
        Log.d(TAG, "content finished loading in $instance")
    }

    override fun onWebViewReady(webviewInstance: WebViewInstance) {
        Log.d(TAG, "web view ready: $webviewInstance")
    }

    /** The onboarding page was submitted: its push tags go to the push area, the onboarding counts as seen. */
    @Suppress("UNCHECKED_CAST")
    override fun onOnboardingSubmitted(pushTagsJson: String, postponePermissionDialog: Boolean) {
        PushTagManager.INSTANCE.updatePushTags(PushTagParser.instance.parseTags(pushTagsJson) as List<kotlin.Pair<String, Boolean>>)
        AppPreferences.setHasSeenOnboardingAppStart(true)
        if (!postponePermissionDialog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    override fun openNativePage(key: String) {
        val application = MainApplication.getInstance()
        when (key) {
            application.navigateToPushSettingsExtraKey -> PushSettingsLauncher.instance.openPushSettings(this)
            application.navigateToNativeSettingsExtraKey -> NavigationHelper.showSettings(this)
            application.navigateToFontSizeSettingsExtraKey ->
                FontSizeDialogFragment().show(supportFragmentManager, FONT_SIZE_DIALOG_TAG)
            application.navigateToNightModeSettingsExtraKey -> DarkModeDialog.instance.showDarkModeDialog(this)
            application.navigateToPlaylistExtraKey -> openAudioPlaylist()
            application.navigateToOfflineLibraryExtraKey -> openOfflineLibrary()
        }
    }

    override fun refreshPlaylist() {
        onSyncRequested()
    }

    override fun openExternalPdf(url: String?) {
        if (!url.isNullOrEmpty()) {
            IntentFactory.openUrl(url, this)
        }
    }

    override fun startPublicationDownload(urlAndMetaUrl: kotlin.Pair<String, String>) {
        enqueueDownload(urlAndMetaUrl.first, urlAndMetaUrl.second)
    }

    /** A page's ShareLink: title and link go to the system share sheet. */
    override fun shareContent(titleAndLink: kotlin.Pair<String, String?>) {
        val text = listOfNotNull(titleAndLink.first.takeIf { it.isNotEmpty() }, titleAndLink.second)
            .joinToString("\n")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, titleAndLink.first)
            .putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, null))
    }

    override fun handleIapRequest(purchaseRequest: InAppPurchaseRequest) {
        if (billingHandler == null) {
            billingHandler = BillingHandler(this)
        }
        // a subscription bought now replaces the ones held; after the purchase the page's target URL
        // (or the current page) is shown, after a refresh the current page
        val currentUrl = webViewController.getActiveWebView(this).url ?: UrlUtils.getHomeUrl()
        val heldProductIds = ArrayList(PurchaseHolder.INSTANCE.purchases.orEmpty().mapNotNull { it.productId })
        billingHandler!!.startInAppPurchase(
            purchaseRequest, heldProductIds,
            ShareTextPayload(purchaseRequest.targetUrl ?: currentUrl), ShareTextPayload(currentUrl)
        )
    }

    override fun handleAudioRequest(playbackRequest: AudioRequest) {
        requestPlay(playbackRequest)
    }

    // --- purchases (hosts.WebHost, NavigationHost) ---

    /** After a purchase: the page it leads to, in the web view its URL belongs to. */
    override fun loadRedirectUrl(url: ShareTextPayload) {
        webViewController.handleTargetUrl(this, url.url)
    }

    /** After a restore that another screen started: the visible page reloads. */
    override fun refreshPage() {
        webViewController.getActiveWebView(this).reload()
    }

    /** Each launch clears the timestamp (DeepLinkActivity): the held purchases are re-synced once. */
    private fun startPurchaseResync() {
        if (AppPreferences.getUpdateBillingTimestamp() != 0L) return
        AppPreferences.setUpdateBillingTimestamp(System.currentTimeMillis())
        billingUpdateHandler = BillingUpdateHandler(this).also { it.connect() }
    }

    /** A login's access token (kept in the view model by WebViewController): the held purchases are linked to it. */
    private fun linkPurchases(token: String?) {
        if (token == AppPreferences.getBaseKeyValue()) return
        AppPreferences.setBaseKeyValue(token)
        if (token.isNullOrEmpty() || !PurchaseHolder.INSTANCE.hasPurchases()) return
        val request = OneTimeWorkRequestBuilder<LinkAccountWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
        val workManager = WorkManager.getInstance(this)
        workManager.enqueue(request)
        workManager.getWorkInfoByIdLiveData(request.id).observe(this) { info ->
            if (info?.state?.isFinished == true) showLinkResult()
        }
    }

    private fun showLinkResult() {
        when (LinkAccountResultHolder.INSTANCE.result) {
            LinkAccountResult.SUCCESS -> LinkAccountHelper.INSTANCE.showSuccessDialog(this)
            LinkAccountResult.ERROR -> LinkAccountHelper.INSTANCE.showFailedDialog(this)
            else -> return
        }
        LinkAccountResultHolder.INSTANCE.reset()
    }

    // --- content URL of the visible web view (app.callbacks.MessageListener) ---

    /** A web view's content URL: the visible one's decides the bars and, in the magazine tab, the issue sheet. */
    override fun onContentUrlChanged(contentUrl: String, instance: WebViewInstance, onboardingPending: Boolean) {
        if (webViewController.isWebViewVisible(this, instance)) {
            navigationFragmentsCtrl.updateNavigationFragments(this, contentUrl, instance, onboardingPending)
            webViewController.setupHistory(this, instance == WebViewInstance.TOP_LEVEL_WEB_VIEW_03)
        }
    }

    override fun expandTopAppBar() {
        navigationFragmentsCtrl.expandTopAppBar(this)
    }

    // --- navigation fragments ---

    override fun onNavigationFragmentAction(
        action: NavigationFragmentAction, payload: Int, payloadString: String?, contentUrl: String?
    ) {
        val webView = webViewController.getActiveWebView(this)
        when (action) {
            NavigationFragmentAction.SELECT_BOTTOM_NAVIGATION_ITEM -> selectTab(payload)
            NavigationFragmentAction.SEARCH_BAR_ACTION_FIND_MATCHES -> webView.findAllAsync(payloadString ?: "")
            NavigationFragmentAction.SEARCH_BAR_ACTION_FIND_NEXT_MATCH -> webView.findNext(true)
            NavigationFragmentAction.SEARCH_BAR_ACTION_FIND_PREVIOUS_MATCH -> webView.findNext(false)
            NavigationFragmentAction.SEARCH_BAR_ACTION_CLEAR_MATCHES -> webView.clearMatches()
            NavigationFragmentAction.TAP_TOOL_BAR_ACTION -> onToolBarAction(payload, contentUrl ?: webView.url)
        }
    }

    /** A bottom navigation item: its position in the menu is the tab (1–5). */
    private fun selectTab(itemId: Int) {
        val menu = findViewById<BottomNavigationView>(R.id.bottom_navigation_view)?.menu ?: return
        for (index in 0 until menu.size()) {
            if (menu.getItem(index).itemId == itemId) {
                val instance = WebViewInstance.values().first { it.index == index + 1 }
                webViewController.navigate(this, instance, onBottomNav = true)
                return
            }
        }
    }

    /** Bookmark, gift article and the audio popup act on the visible page and its page context. */
    private fun onToolBarAction(viewId: Int, contentUrl: String?) {
        val pageContext = webPageViewModel.getLatestPageContext().value
        when (viewId) {
            R.id.action_dev_settings -> IntentFactory.startActivityForClass(this, DeveloperSettingsActivity::class.java, null)
            R.id.top_toolbar_logo, R.id.action_layout_home -> webViewController.goHome(this)
            R.id.action_layout_back -> handleBackNavigation()
            R.id.action_button_account -> NavigationHelper.instance.showAccount(this)
            R.id.action_share -> shareContent(kotlin.Pair(webViewController.getActiveWebView(this).title ?: "", contentUrl))
            // the page's last BookmarkStatus is the value the tool bar's bookmark icon shows
            R.id.action_bookmark -> pageContext?.let { sendToPage(PageUrlBuilder.INSTANCE.bookmarkStatusPayload(
                it.documentId, webPageViewModel.getCurrentBookmarkStatus().value == true)) }
            R.id.action_gift_article ->
                pageContext?.let { sendToPage(PageUrlBuilder.INSTANCE.createGiftArticlePayload(it.documentId, it.url)) }
            R.id.popup_choice_add_to_playlist -> sendToPage(PageUrlBuilder.INSTANCE.addDocumentAudioToPlaylistPayload())
            R.id.popup_choice_play_audio -> pageContext?.audioRequest?.let { handleAudioRequest(it) }
            else -> Log.d(TAG, "tool bar action without a native handler: $viewId")
        }
    }

    /** A message to the visible page's webBridge, as a javascript: call like WebViewController's onPageResume. */
    private fun sendToPage(payload: String) {
        val escapedPayload = payload.replace("\\", "\\\\").replace("'", "\\'")
        webViewController.getActiveWebView(this).loadUrl("javascript:window.navigator.webBridge.sendMessage('$escapedPayload')")
    }

    // --- LibraryHost, BottomBarOwner ---

    override fun openOfflineLibrary() {
        NavigationHelper.navigateOfflineLibrary(this)
    }

    override fun openAudioPlaylist() {
        openPlaylist()
    }

    override fun refreshBadges() {
        navigationFragmentsCtrl.updateBottomBadges(this)
    }

    // --- banners (BannerNotificationDisplayer, rest of MediaHandlingActivity) ---

    override fun navigateToOfflineLibrary() {
        openOfflineLibrary()
    }

    // --- font size dialog (PlayerControl): smaller / larger page text ---

    override fun onPause3() {
        changeFontSize(-FONT_SIZE_STEP)
    }

    override fun onPlay() {
        changeFontSize(FONT_SIZE_STEP)
    }

    private fun changeFontSize(step: Int) {
        val size = (app.util.FontSizeManager.currentFontSize().toIntOrNull() ?: 100) + step
        AppPreferences.setFontSize(size.toString())
        for (webView in webViewController.getWebViews(this)) {
            webView.settings.textZoom = size
        }
    }

    companion object {
        private const val TAG = "MainContentActivity"
        private const val FONT_SIZE_DIALOG_TAG = "font_size_dialog"
        private const val FONT_SIZE_STEP = 10
    }
}
