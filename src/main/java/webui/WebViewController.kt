/*
 * Keeps one WebView per WebViewInstance value, each inside its own SwipeRefreshLayout, and decides
 * which one the user sees; the VISIBLE layout is the only record of the active instance.
 * setupWebViews must run first. It wires observers, listeners, clients and pull-to-refresh for
 * every instance, then loads or restores the first content. navigate sends top-level targets to
 * toggleToWebView and the lower-level target to toggleLowerLevel; both end in
 * updateWebViewVisibility, which shows one layout, hides the rest and stamps inactivity times.
 * Deferred work waits in pending fields and flags, and most of it runs when the lower-level
 * WebView reports its blank page.
 */
package webui

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.util.ActivityButtons
import app.util.CacheBusterUrls
import app.util.Feature
import app.util2.FeatureFlags
import app.util.TabMapper
import app.util.UrlUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.webview.MainContentWebView
import kotlin.math.abs
import app.callbacks.WebViewHost as WebViewActions
import app.callbacks.MessageListener
import app.util2.AudioUrlUtils
import app.util2.BitmapTinter
import app.util2.NightModeUtils
import app.util2.StringUtils
import navigation.ReferrerStore
import app.measurement.IOMbWebBridge
import com.google.android.material.color.MaterialColors
import app.preferences.Preferences

/**
 * Coordinates 5 top-level WebViews + 1 lower-level WebView with navigation,
 * history, pull-to-refresh, visibility management, and lifecycle handling.
 */
class WebViewController : WebViewHost {

    /**
     * Sheet helper shared by all instances: touches far from its top collapse it, and resume,
     * pause, reload and release calls are forwarded to it.
     */
    private val historyTracker = MagazineSheetHandler()

    /**
     * Filled lazily on the first lookup per instance by findViewById on the activity passed in;
     * nothing in this class removes entries.
     */
    private var webViewCache = mutableMapOf<WebViewInstance, MainContentWebView>()
    private var swipeRefreshCache = mutableMapOf<WebViewInstance, SwipeRefreshLayout>()
    /**
     * Built on first use by getWebViewIds and getSwipeRefreshIds and never changed afterwards.
     */
    private var webViewIds: Map<WebViewInstance, Int>? = null
    private var swipeRefreshIds: Map<WebViewInstance, Int>? = null
    /**
     * One bridge object per instance, created in attachBridgeState and released and removed in
     * onDestroy.
     */
    private var bridgeStates = mutableMapOf<WebViewInstance, IOMbWebBridge>()
    /**
     * Millisecond timestamps of when a top-level instance was last hidden or paused. Writing 0
     * makes isInactiveTooLong true for that instance, because 0 + 1800000 is always below the
     * current time.
     */
    internal var lastVisibleTimes = mutableMapOf<WebViewInstance, Long>()

    private var referrerUrl: String? = null // fallback when ReferrerStore has no referrer
    /**
     * Set only by restoreState from a saved Bundle and consumed once by handlePendingNavigation.
     */
    private var pendingWebViewInstance: WebViewInstance? = null
    /**
     * Set by setDeepLinkUrl; handlePendingNavigation opens it in the lower-level WebView and then
     * clears it.
     */
    private var pendingDeepLinkUrl: String? = null
    /**
     * Set by setPendingInstance; handlePendingNavigation only acts on it when it is top-level,
     * otherwise it stays as it is.
     */
    private var pendingTargetInstance: WebViewInstance? = null
    /**
     * URL to open once the lower-level WebView reaches about:blank. The account handlers and
     * goHome set it during onboarding; toggleToWebView and loadPendingTargetUrl clear it. It
     * survives saveState and restoreState.
     */
    internal var pendingTargetUrl: String? = null
    /**
     * Parked by handleTargetUrl while the lower-level WebView is visible; loadPendingIapUrl opens
     * it after the blank page appears.
     */
    internal var pendingTargetUrlIap: String? = null
    /**
     * Updated every time a top-level instance becomes visible; showLastTopLevel returns to it, or
     * to #01 when it is unset.
     */
    private var lastTopLevelInstance: WebViewInstance? = null
    /**
     * Last page-start URL seen on the visible lower-level WebView; onResumeWebView reloads it.
     */
    internal var pendingLoadUrl: String? = null
    /**
     * Set when the client reports a partner app on the visible instance; onResume performs one
     * back step if that instance is still active, then clears the field.
     */
    internal var autoBackInstance: WebViewInstance? = null

    /**
     * homeFlag and blankPageFlag are read by the blank-page observer, with blankPageFlag checked
     * first, and each is cleared when acted on.
     */
    internal var homeFlag = false
    internal var blankPageFlag = false
    /**
     * Assigned the opposite of blankPageFlag on each back step inside the lower-level WebView.
     */
    internal var lowerVisibleFlag = false

    /**
     * While true, back navigation cannot leave the onboarding page. A deep link sets it from its
     * URL prefix; toggleToWebView and onboarding submission clear it; saveState persists it.
     */
    internal var onboardingPending = false
    /**
     * One-shot: when true, the next visibility switch keeps an existing timestamp for the outgoing
     * instance. The switch always resets it.
     */
    private var skipVisibilityTimestamp = false

    /**
     * Runs once per instance in enum order. Bridge, observers, listeners, clients and
     * pull-to-refresh are all attached before restoreOrLoadWebView starts the first page load, so
     * no early event is missed. The activity passed here fixes the cached views.
     */
    fun setupWebViews(activity: AppCompatActivity, savedInstanceState: Bundle?) {
        for (instance in WebViewInstance.values()) {
            val webView = getWebView(activity, instance)
            webView.setBackgroundColor(MaterialColors.getColor(webView, R.attr.colorShadeLightest))

            // Attached before the first URL is loaded at the end of this loop iteration.
            attachBridgeState(webView, instance)

            // AndroidBridge WebData observers
            webView.androidBridgeLiveData.pageContextLiveData.observe(
                activity, FunctionObserver(PageContextObserver(instance, activity, this)))
            // Every observer is bound to the activity lifecycle and receives its instance, so
            // events are attributed to the emitting WebView even while it is hidden. Observers
            // that also get this controller can call back into navigation.
            webView.androidBridgeLiveData.bookmarkStatusLiveData.observe(
                activity, FunctionObserver(BookmarkStatusObserver(instance, activity, this)))
            webView.androidBridgeLiveData.webViewReadyLiveData.observe(
                activity, FunctionObserver(WebViewReadyObserver(instance, activity)))
            webView.androidBridgeLiveData.commandStringLiveData.observe(
                activity, FunctionObserver(CommandStringObserver(instance, this, activity)))
            webView.androidBridgeLiveData.commandStringPairLiveData.observe(
                activity, FunctionObserver(CommandStringPairObserver(instance, this, activity)))
            webView.androidBridgeLiveData.commandStringBooleanLiveData.observe(
                activity, FunctionObserver(CommandStringBooleanObserver(instance, this, activity)))
            webView.androidBridgeLiveData.iapRequestLiveData.observe(
                activity, FunctionObserver(IapRequestObserver(instance, activity)))
            webView.androidBridgeLiveData.audioRequestLiveData.observe(
                activity, FunctionObserver(AudioRequestObserver(instance, activity)))

            // On ACTION_DOWN, collapses the sheet when the touch's y is more than 100 px from the
            // sheet top. For example, top 800 and y 650 gives 150 and collapses, while y 750 gives
            // 50 and does not. Returning false leaves the touch to the WebView for scrolling and
            // taps.
            webView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN && abs(event.y - historyTracker.getSheetTop()) > 100f) {
                    historyTracker.collapseSheet(activity)
                }
                false
            }
            // Reports only once counting is done. The ordinal is zero-based, so ordinal 0 of 3
            // matches shows "1/3", and no matches shows "0/0". The log line runs for every
            // intermediate callback as well.
            webView.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
                if (isDoneCounting) {
                    if (numberOfMatches > 0) {
                        (activity as WebViewActions).updateFindResult("${activeMatchOrdinal + 1}/$numberOfMatches")
                    } else {
                        (activity as WebViewActions).updateFindResult("0/0")
                    }
                }
                Log.d(TAG, "onFindResultReceived: $activeMatchOrdinal, $numberOfMatches, $isDoneCounting")
            }

            // Each instance gets its own client, whose LiveData observers are registered in
            // createWebViewClient.
            webView.webViewClient = createWebViewClient(activity, instance)
            // The chrome client receives this instance's refresh layout.
            webView.webChromeClient = FullscreenChromeClient(activity, getSwipeRefreshLayout(activity, instance))


            // Pull-to-refresh is configured before loading, so the #01 spinner is already running
            // when its default URL starts.
            setupSwipeRefresh(activity, instance)
            restoreOrLoadWebView(activity, instance, savedInstanceState)
        }
    }

    /**
     * Navigate to a WebView instance; the lower-level WebView and the top-level WebViews are toggled separately.
     */
    fun navigate(
        activity: AppCompatActivity,
        targetWebViewInstance: WebViewInstance,
        targetUrl: String? = null,
        onBottomNav: Boolean = false,
        startsOnboarding: Boolean = false,
        navWasInitiatedByDeepLink: Boolean = false
    ) {
        // The lower-level WebView has its own path, which keeps top-level tracking parameters and
        // onboarding reset away from it.
        if (targetWebViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
            toggleLowerLevel(activity, targetWebViewInstance, targetUrl, onBottomNav, navWasInitiatedByDeepLink)
        } else {
            toggleToWebView(activity, targetWebViewInstance, targetUrl, onBottomNav, startsOnboarding)
        }
    }

    // --- Lifecycle ---

    fun onResume(activity: AppCompatActivity, isFromOfflineMode: Boolean) {
        // The active WebView is resumed before the auto-back and staleness checks, which may
        // navigate away from it.
        getActiveWebView(activity).onResume()

        val activeWebViewInstance = getActiveWebViewInstance(activity)

        // Auto-back only happens if the flagged instance is still the active one; the field is
        // cleared either way so it can never fire on a later resume.
        autoBackInstance?.let {
            if (it == activeWebViewInstance) {
                Log.d(TAG, "performing auto-back on resume")
                handleBackPressed(activity)
            }
        }

        autoBackInstance = null

        // A top-level instance hidden for over 30 minutes is refreshed with its tracking reload,
        // scrolled to top and its sheet reloaded. Otherwise the stored referrer is pushed into the
        // page, except when returning from offline mode.
        if (isInactiveTooLong(activeWebViewInstance)) {
            Log.d(TAG, "found top level WebView that was inactive for long time after resume; reloading WebView: $activeWebViewInstance")
            refreshWebView(activity, activeWebViewInstance, isRecreated = true, isTrackingRequired = false)
            historyTracker.reloadIfTopLevel(activeWebViewInstance)
        } else {
            if (!isFromOfflineMode) {
                restoreReferrerUrl(activity, activeWebViewInstance)
            }
        }

        historyTracker.resumeWebView()
    }

    /**
     * Top-level instances reload their base tab URL rather than their current page. The
     * lower-level WebView reloads the last page-start URL. Without that URL, goHome blanks the
     * lower-level page and sets homeFlag, which leads to #01.
     */
    fun onResumeWebView(activity: AppCompatActivity) {
        val activeWebViewInstance = getActiveWebViewInstance(activity)
        val activeWebView = getActiveWebView(activity)
        activeWebView.onResume()

        if (activeWebViewInstance.isTopLevel) {
            activeWebView.loadUrl(TabMapper.getInstanceUrl(activeWebViewInstance))
            historyTracker.reloadWebView()
        } else if (!StringUtils.isEmpty(pendingLoadUrl)) {
            activeWebView.loadUrl(pendingLoadUrl!!)
        } else {
            goHome(activity)
        }
    }

    /**
     * Only top-level instances get a timestamp, so isInactiveTooLong never reports the lower-level
     * WebView as stale.
     */
    fun onPause(activity: AppCompatActivity) {
        val activeWebViewInstance = getActiveWebViewInstance(activity)
        if (activeWebViewInstance.isTopLevel) {
            lastVisibleTimes[activeWebViewInstance] = System.currentTimeMillis()
        }
        getActiveWebView(activity).onPause()
        historyTracker.pauseWebView()
    }

    /**
     * Releases every bridge and removes it from the map, so a later attachBridgeState creates a
     * fresh one. The view caches are left untouched.
     */
    fun onDestroy() {
        for (instance in WebViewInstance.values()) {
            bridgeStates[instance]?.let {
                it.release()
                bridgeStates.remove(instance)
            }
        }
        historyTracker.release()
    }

    // --- Back method / history ---

    fun handleBackPressed(activity: AppCompatActivity): Boolean {
        val activeWebViewInstance = getActiveWebViewInstance(activity)
        Log.d(TAG, "handleBackPressed on activeWebViewInstance: $activeWebViewInstance")
        val activeWebView = getActiveWebView(activity)

        // Lower-level branch: during onboarding the press is refused (false) when there is no
        // history or the previous entry is the blank page, so the onboarding page cannot be left.
        if (activeWebViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
            // User must not skip onboarding!
            if (onboardingPending && (!activeWebView.canGoBack() || activeWebView.hasBlankPreviousPage())) {
                Log.d(TAG, "blocking go back!")
                return false
            } else {
                if (activeWebView.canGoBack()) {
                    // The URL being left becomes the referrer before history moves.
                    recordCurrentUrl(activity)
                    // If we go back from lower-level WebView to blank page, load last top-level WebView
                    blankPageFlag = activeWebView.hasBlankPreviousPage()
                    // Set before goBack, so when about:blank appears the blank-page observer can
                    // switch to the last top-level instance.
                    lowerVisibleFlag = !blankPageFlag
                    activeWebView.goBack()
                } else {
                    // Lower-level WebView without history is expected to show the blank page
                    val urlOnWebView = activeWebView.url
                    // With no history the page should already be blank. Anything else is reported
                    // as non-fatal and blanked. blankPageFlag is cleared so the observer does not
                    // switch a second time, because showLastTopLevel is called directly below.
                    if (urlOnWebView != "about:blank") {
                        Log.e(TAG, "found blank_page violation when going back from lower level webView: $urlOnWebView; rectifying")
                        FirebaseCrashlytics.getInstance().recordException(Exception("found blank_page violation when going back from lower level webView"))
                        activeWebView.loadUrl("about:blank")
                        blankPageFlag = false
                    }
                    showLastTopLevel(activity)
                }
                return true
            }
        } else { // top-level WebView
            // In a top-level instance, history is used only while the URL carries the
            // "#inhaltsverzeichnis" anchor. Otherwise instances other than #01 jump to #01, and
            // #01 itself returns false.
            if (activeWebView.canGoBack() && activeWebView.url?.contains("#inhaltsverzeichnis") == true) {
                activeWebView.goBack()
                return true
            } else {
                return if (activeWebViewInstance != WebViewInstance.TOP_LEVEL_WEB_VIEW_01) {
                    navigate(activity, WebViewInstance.TOP_LEVEL_WEB_VIEW_01)
                    true
                } else {
                    false
                }
            }
        }
    }

    // --- Navigation helpers ---

    fun handlePendingNavigation(activity: AppCompatActivity) {
        // Handles at most one pending item per call, in this order: restored instance, deep link,
        // top-level target. Each field is cleared before navigate, so re-entering does not repeat
        // it.
        if (pendingWebViewInstance != null) {
            Log.d(TAG, "found pending WebViewInstance; handling now: $pendingWebViewInstance")
            val targetInstance = pendingWebViewInstance!!
            pendingWebViewInstance = null
            navigate(activity, targetInstance)
        } else if (!StringUtils.isEmpty(pendingDeepLinkUrl)) {
            Log.d(TAG, "found pending deep link url; handling now: $pendingDeepLinkUrl")
            val url = pendingDeepLinkUrl
            pendingDeepLinkUrl = null
            // Onboarding is pending only if the deep link starts with the onboarding URL; a null
            // URL gives false.
            onboardingPending = url?.startsWith(UrlUtils.getOnboardingUrl()) ?: false
            navigate(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW, url, navWasInitiatedByDeepLink = true)
        } else if (pendingTargetInstance != null && pendingTargetInstance!!.isTopLevel) {
            Log.d(TAG, "found pending target WebViewInstance; handling now: $pendingTargetInstance")
            val targetInstance = pendingTargetInstance!!
            pendingTargetInstance = null
            navigate(activity, targetInstance)
        }
    }

    /**
     * True only for a restored top-level instance other than #01. saveState never writes #01,
     * since #01 is the default.
     */
    fun hasPendingTopLevelInstance(): Boolean {
        val instance = pendingWebViewInstance
        return instance != null && instance.isTopLevel && pendingWebViewInstance != WebViewInstance.TOP_LEVEL_WEB_VIEW_01
    }

    /**
     * The active WebView is the first instance in enum order whose refresh layout is VISIBLE. If
     * none is visible, a non-fatal error is recorded and #01 is returned.
     */
    fun getActiveWebView(activity: AppCompatActivity): MainContentWebView {
        for (instance in WebViewInstance.values()) {
            if (isWebViewVisible(activity, instance)) {
                return getWebView(activity, instance)
            }
        }
        // fallback
        FirebaseCrashlytics.getInstance().recordException(Exception("Unable to determine active WebView by visible swipeRefreshLayout; defaulting to top level #01 WebView."))
        return getWebView(activity, WebViewInstance.TOP_LEVEL_WEB_VIEW_01)
    }

    /**
     * Same visibility scan as getActiveWebView, returning the instance instead of the view; it
     * reports its own non-fatal error on fallback.
     */
    fun getActiveWebViewInstance(activity: AppCompatActivity): WebViewInstance {
        for (instance in WebViewInstance.values()) {
            if (isWebViewVisible(activity, instance)) {
                return instance
            }
        }
        // fallback
        FirebaseCrashlytics.getInstance().recordException(Exception("Unable to determine active WebView instance by visible swipeRefreshLayout; defaulting to top level #01 instance."))
        return WebViewInstance.TOP_LEVEL_WEB_VIEW_01
    }

    /**
     * Returns every WebView in enum order, creating cache entries for any not yet looked up.
     */
    fun getWebViews(activity: AppCompatActivity): MutableList<MainContentWebView> {
        val webViews = mutableListOf<MainContentWebView>()
        for (instance in WebViewInstance.values()) {
            webViews.add(getWebView(activity, instance))
        }
        return webViews
    }

    fun isOnboardingPending() = onboardingPending

    /**
     * Visibility is read from the wrapping SwipeRefreshLayout, not from the WebView itself.
     */
    fun isWebViewVisible(activity: AppCompatActivity, webViewInstance: WebViewInstance): Boolean {
        val swipeRefresh = getSwipeRefreshLayout(activity, webViewInstance)
        return swipeRefresh.visibility == View.VISIBLE
    }

    /**
     * Every instance is looked up, but once one result is false the && skips the isApplied calls
     * for the remaining WebViews.
     */
    fun isAllWebViewsLoaded(activity: AppCompatActivity): Boolean {
        var allLoaded = true
        for (instance in WebViewInstance.values()) {
            val webView = getWebView(activity, instance)
            val application: MainApplication = MainApplication.getInstance()
            allLoaded = allLoaded && NightModeUtils.isApplied(webView, application)
        }
        return allLoaded
    }

    // --- WebViewHost interface ---

    override fun openTargetUrl(activity: AppCompatActivity, targetUrl: String) {
        // Collapses the sheet and starts the lower-level spinner before navigating.
        historyTracker.collapseSheet(activity)
        val lowerLevelInstance = WebViewInstance.LOWER_LEVEL_WEB_VIEW
        getSwipeRefreshLayout(activity, lowerLevelInstance).setRefreshing(true)
        navigate(activity, lowerLevelInstance, targetUrl)
    }

    // --- Setters for deep link / target state ---

    fun setDeepLinkUrl(url: String?) {
        pendingDeepLinkUrl = url
    }

    fun setPendingInstance(instance: WebViewInstance?) {
        // handlePendingNavigation honors this only for top-level instances.
        pendingTargetInstance = instance
    }

    fun setupHistory(activity: AppCompatActivity, isPhonePortrait: Boolean) {
        // Passes this controller to the sheet helper as its host.
        historyTracker.setSheetVisible(activity, isPhonePortrait, this)
    }

    fun updateHistory(activity: AppCompatActivity) {
        historyTracker.updateShadowVisibility(activity)
    }

    /**
     * The instance is chosen from the URL without its query, but the full URL is loaded. If the
     * lower-level WebView is already showing, the URL is parked and the page blanked; the
     * blank-page observer then opens it through loadPendingIapUrl. Otherwise navigation goes there
     * directly.
     */
    fun handleTargetUrl(activity: AppCompatActivity, targetUrl: String) {
        val targetWebViewInstance = TabMapper.getInstanceForUrl(UrlUtils.stripQuery(targetUrl))
        if (targetWebViewInstance.isTopLevel) {
            navigate(activity, targetWebViewInstance, targetUrl)
        } else {
            val lowerLevelInstance = WebViewInstance.LOWER_LEVEL_WEB_VIEW
            if (isWebViewVisible(activity, lowerLevelInstance)) {
                pendingTargetUrlIap = targetUrl
                getActiveWebView(activity).loadUrl("about:blank")
            } else {
                navigate(activity, lowerLevelInstance, targetUrl)
            }
        }
    }

    /**
     * Fills the pending fields that handlePendingNavigation and the blank-page observer consume
     * later. valueOf throws IllegalArgumentException for a stored name that matches no instance.
     */
    fun restoreState(savedInstanceState: Bundle) {
        val savedWebViewInstanceName = savedInstanceState.getString("activeWebViewInstance")
        if (savedInstanceState.containsKey("referrerUrl")) {
            this.referrerUrl = savedInstanceState.getString("referrerUrl")
        }

        if (!StringUtils.isEmpty(savedWebViewInstanceName)) {
            pendingWebViewInstance = WebViewInstance.valueOf(savedWebViewInstanceName!!)
            Log.d(TAG, "restored webView instance: $pendingWebViewInstance")
        }

        pendingTargetUrl = savedInstanceState.getString("pendingTargetUrl")
        pendingTargetUrlIap = savedInstanceState.getString("pendingTargetUrlIap")

        val lastTopLevelInstanceName = savedInstanceState.getString("lastActiveTopLevelWebViewInstance")
        if (!StringUtils.isEmpty(lastTopLevelInstanceName)) {
            lastTopLevelInstance = WebViewInstance.valueOf(lastTopLevelInstanceName!!)
            Log.d(TAG, "restored last active top level webView instance: $lastTopLevelInstance")
        }

        // An absent key reads as false.
        onboardingPending = savedInstanceState.getBoolean("onboardingPending")
    }

    /**
     * Affects only the next visibility switch, which resets it.
     */
    fun setSkipVisibilityTimestamp(switchState: Boolean) {
        this.skipVisibilityTimestamp = switchState
    }

    /**
     * Only the lower-level WebView's history is saved; top-level instances reload their defaults
     * in restoreOrLoadWebView. The active instance is written only when it is not #01, so a
     * missing key means #01. Empty pending URLs are omitted and restore as null.
     */
    fun saveState(activity: AppCompatActivity, outState: Bundle) {
        // save state on lower-level WebView only
        val webView = Bundle()
        val instance = WebViewInstance.LOWER_LEVEL_WEB_VIEW
        getWebView(activity, instance).saveState(webView)
        outState.putBundle(instance.stateKey, webView)
        // Saves the referrer from ReferrerStore, falling back to the restored field and then to
        // "".
        outState.putString("referrerUrl", getReferrerUrlOrDefault())

        val activeWebViewInstance = getActiveWebViewInstance(activity)
        if (activeWebViewInstance != WebViewInstance.TOP_LEVEL_WEB_VIEW_01) {
            outState.putString("activeWebViewInstance", activeWebViewInstance.name)
        }

        lastTopLevelInstance?.let {
            outState.putString("lastActiveTopLevelWebViewInstance", it.name)
        }
        if (!StringUtils.isEmpty(pendingTargetUrl)) {
            outState.putString("pendingTargetUrl", pendingTargetUrl)
        }
        if (!StringUtils.isEmpty(pendingTargetUrlIap)) {
            outState.putString("pendingTargetUrlIap", pendingTargetUrlIap)
        }
        outState.putBoolean("onboardingPending", onboardingPending)
    }

    // --- Private methods ---

    private fun restoreOrLoadWebView(activity: AppCompatActivity, instance: WebViewInstance, savedInstanceState: Bundle?) {
        // With saved state, the lower-level WebView restores its Bundle, and the !! requires that
        // saveState wrote it. Otherwise #01 loads the home URL and every other instance loads
        // about:blank, so tabs 02 to 05 get content on first navigation through the last branch of
        // toggleToWebView. Each initial load carries a cache buster.
        val webView = getWebView(activity, instance)
        if (instance == WebViewInstance.LOWER_LEVEL_WEB_VIEW && savedInstanceState != null) {
            Log.d(TAG, "restoring state for $instance")
            val webViewBundle = savedInstanceState.getBundle(instance.stateKey)!!
            webView.restoreState(webViewBundle)
        } else {
            val initialUrl = if (instance == WebViewInstance.TOP_LEVEL_WEB_VIEW_01) getDefaultUrl() else "about:blank"
            val initialUrlWithBuster = CacheBusterUrls.addCacheBuster(initialUrl)
            Log.d(TAG, "loading default url: $initialUrlWithBuster for $instance")
            webView.loadUrl(initialUrlWithBuster)
        }
    }

    /**
     * Looks the view up once per instance by its mapped id and reuses it afterwards.
     */
    private fun getWebView(activity: AppCompatActivity, instance: WebViewInstance): MainContentWebView {
        if (!webViewCache.containsKey(instance)) {
            webViewCache[instance] = activity.findViewById<MainContentWebView>(getWebViewIds()[instance]!!)
        }
        return webViewCache[instance]!!
    }

    /**
     * Maps each instance to its WebView layout id; getWebView's !! requires an entry for every
     * instance it is asked for.
     */
    private fun getWebViewIds(): Map<WebViewInstance, Int> {
        if (webViewIds == null) {
            webViewIds = mapOf(
                WebViewInstance.TOP_LEVEL_WEB_VIEW_01 to R.id.top_level_webview_01,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_02 to R.id.top_level_webview_02,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_03 to R.id.top_level_webview_03,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_04 to R.id.top_level_webview_04,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_05 to R.id.top_level_webview_05,
                WebViewInstance.LOWER_LEVEL_WEB_VIEW to R.id.lower_level_webview
            )
        }
        return webViewIds!!
    }

    private fun getSwipeRefreshIds(): Map<WebViewInstance, Int> {
        if (swipeRefreshIds == null) {
            swipeRefreshIds = mapOf(
                WebViewInstance.TOP_LEVEL_WEB_VIEW_01 to R.id.top_level_swipe_refresh_01,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_02 to R.id.top_level_swipe_refresh_02,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_03 to R.id.top_level_swipe_refresh_03,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_04 to R.id.top_level_swipe_refresh_04,
                WebViewInstance.TOP_LEVEL_WEB_VIEW_05 to R.id.top_level_swipe_refresh_05,
                WebViewInstance.LOWER_LEVEL_WEB_VIEW to R.id.lower_level_swipe_refresh
            )
        }
        return swipeRefreshIds!!
    }

    /**
     * Same lazy lookup as getWebView, but for the wrapping refresh layout.
     */
    private fun getSwipeRefreshLayout(activity: AppCompatActivity, instance: WebViewInstance): SwipeRefreshLayout {
        if (!swipeRefreshCache.containsKey(instance)) {
            swipeRefreshCache[instance] = activity.findViewById(getSwipeRefreshIds()[instance]!!)
        }
        return swipeRefreshCache[instance]!!
    }

    /**
     * Three cases. A given URL is loaded with the tracking parameter. A WebView that already has
     * content is shown, and refreshed if needed or already visible. A never-loaded WebView gets
     * its tab URL.
     */
    private fun toggleToWebView(
        activity: AppCompatActivity,
        instance: WebViewInstance,
        targetUrl: String?,
        onBottomNav: Boolean,
        isStartOnboarding: Boolean
    ) {
        // Any switch to a top-level instance ends onboarding and drops a parked account target.
        onboardingPending = false
        pendingTargetUrl = null

        val webView = getWebView(activity, instance)
        // Evaluated from the target's timestamp before the switch, because updateWebViewVisibility
        // writes the outgoing instance's time.
        val refreshRequired = onBottomNav || isInactiveTooLong(instance)
        val activeWebViewInstance = getActiveWebViewInstance(activity)
        // Only a top-level page being left becomes the referrer here; toggleLowerLevel and
        // handleBackPressed record lower-level pages themselves.
        if (activeWebViewInstance.isTopLevel) {
            recordCurrentUrl(activity)
        }

        if (!StringUtils.isEmpty(targetUrl)) {
            var targetUrlWithTracking = appendTrackingParam(targetUrl!!, instance)
            Log.d(TAG, "toggling to $instance and then loading a new target url: $targetUrlWithTracking")
            // The spinner starts and the layout is shown before the load begins.
            getSwipeRefreshLayout(activity, instance).setRefreshing(true)
            updateWebViewVisibility(activity, instance)
            webView.loadUrl(targetUrlWithTracking)
        } else if (webView.url != "about:blank" && webView.url != null) {
            Log.d(TAG, "toggling to $instance (has already loaded).")
            // True means the WebView was hidden and is now shown. Its page context is restored,
            // which may refresh it, and the referrer is pushed only when no refresh happens. False
            // means it was already visible, as with tapping the current tab, so it is refreshed,
            // scrolled to top and passed isStartOnboarding positionally as isTrackingRequired.
            val urlWasUpdated = updateWebViewVisibility(activity, instance)
            if (urlWasUpdated) {
                restorePageContext(activity, instance, webView.url!!, refreshRequired, isStartOnboarding)
                if (!refreshRequired && !isStartOnboarding) {
                    restoreReferrerUrl(activity, instance)
                }
            } else {
                // target WebView was visible already
                refreshWebView(activity, instance, isRecreated = true, isStartOnboarding)
            }
        } else {
            // A never-loaded tab gets its base URL. The landing tracking parameter is added only
            // when onboarding starts, and a cache buster always.
            getSwipeRefreshLayout(activity, instance).setRefreshing(true)
            updateWebViewVisibility(activity, instance)
            var defaultUrl = TabMapper.getInstanceUrl(instance)
            if (isStartOnboarding) {
                TabMapper.getLandingPageTrackingParamByWebViewInstance(instance)?.let { targetUrlWithTracking ->
                    defaultUrl = AudioUrlUtils.appendParameters(defaultUrl, arrayOf(targetUrlWithTracking))
                }
            }
            val defaultUrlWithBuster = CacheBusterUrls.addCacheBuster(defaultUrl)
            Log.d(TAG, "toggling to $instance and then loading default url: $defaultUrlWithBuster")
            webView.loadUrl(defaultUrlWithBuster)
        }
    }

    /**
     * Returns false and changes nothing if the target is already visible. Otherwise it clears
     * find-in-page matches on the outgoing WebView, shows and resumes only the target, and hides
     * with GONE and pauses every other instance.
     */
    private fun updateWebViewVisibility(activity: AppCompatActivity, targetInstance: WebViewInstance): Boolean {
        if (isWebViewVisible(activity, targetInstance)) {
            return false // visible already
        }

        val activeWebViewInstance = getActiveWebViewInstance(activity)
        getWebView(activity, activeWebViewInstance).clearMatches()

        for (instance in WebViewInstance.values()) {
            val webView = getWebView(activity, instance)
            val swipeRefresh = getSwipeRefreshLayout(activity, instance)

            if (instance == targetInstance) {
                swipeRefresh.visibility = View.VISIBLE
                webView.onResume()
                Log.d(TAG, "toggleWebViewVisibilitiesAndResumeStates, resume and visible: $instance")
            } else {
                swipeRefresh.visibility = View.GONE
                webView.onPause()
                Log.d(TAG, "toggleWebViewVisibilitiesAndResumeStates, pause and INvisible: $instance")
            }
        }

        // Stamps the outgoing top-level instance. With the skip flag set, an existing stamp is
        // kept, so a tab left 20 minutes ago still turns stale 10 minutes from now; without an
        // existing stamp, one is written anyway.
        if (activeWebViewInstance.isTopLevel) {
            if (!skipVisibilityTimestamp || !lastVisibleTimes.containsKey(activeWebViewInstance)) {
                lastVisibleTimes[activeWebViewInstance] = System.currentTimeMillis()
            }
        }
        skipVisibilityTimestamp = false

        // Lets showLastTopLevel return to the tab shown most recently.
        if (targetInstance.isTopLevel) lastTopLevelInstance = targetInstance
        return true
    }

    /**
     * Tells the activity the shown URL, then copies this instance's stored page context and
     * bookmark status from the view model into the current values. If no context is stored, the
     * WebView is refreshed without scrolling; if one exists, it is refreshed only when required or
     * when onboarding starts.
     */
    private fun restorePageContext(
        activity: AppCompatActivity,
        instance: WebViewInstance,
        url: String,
        refreshRequired: Boolean = false,
        isStartOnboarding: Boolean = false
    ) {
        (activity as MessageListener).onContentUrlChanged(url, instance, onboardingPending)

        // Activity-scoped view model, the same instance the bridge observers write to.
        val model: WebPageViewModel by activity.viewModels()
        model.getPageContext(instance)?.let { pageContext ->
            model.setLatestPageContext(pageContext.value!!)
            model.getBookmarkStatus(instance)?.let { bookmarkStatus ->
                model.setCurrentBookmarkStatus(bookmarkStatus.value!!)
            }
            if (refreshRequired || isStartOnboarding) {
                Log.d(TAG, "found top level WebView that was inactive for long time; reloading WebView: $instance")
                refreshWebView(activity, instance, isRecreated = true, isStartOnboarding)
                historyTracker.reloadIfTopLevel(instance)
            }
        } ?: run {
            Log.d(TAG, "no page context found; reloading WebView: $instance")
            refreshWebView(activity, instance, isRecreated = false, isStartOnboarding)
            historyTracker.reloadIfTopLevel(instance)
        }
    }

    /**
     * Top-level instances reload through reloadWebView, which may rebuild the URL, while the
     * lower-level WebView reloads in place. isRecreated also scrolls to top and expands the app
     * bar.
     */
    private fun refreshWebView(
        activity: AppCompatActivity,
        webViewInstance: WebViewInstance,
        isRecreated: Boolean,
        isTrackingRequired: Boolean = false
    ) {
        getSwipeRefreshLayout(activity, webViewInstance).setRefreshing(true)

        val webView = getWebView(activity, webViewInstance)
        if (webViewInstance.isTopLevel) {
            reloadWebView(activity, webViewInstance, isTrackingRequired)
        } else {
            webView.reload()
        }

        if (isRecreated) {
            webView.scrollTo(0, 0)
            (activity as MessageListener).expandTopAppBar()
        }
    }

    /**
     * Home URL, with the stored customer value appended as a parameter when it is not empty.
     */
    private fun getDefaultUrl(): String {
        val contactId = Preferences.customer.get()
        val baseUrl = UrlUtils.getHomeUrl()
        return if (!StringUtils.isEmpty(contactId)) {
            AudioUrlUtils.appendParameters(baseUrl, arrayOf(contactId!!))
        } else {
            baseUrl
        }
    }

    /**
     * With a URL, a deep link resets the referrer to "" and other calls record the current page.
     * The load starts before the layout is shown, unlike in toggleToWebView. Without a URL, the
     * WebView is shown and its context restored, with onBottomNav acting as refreshRequired.
     */
    private fun toggleLowerLevel(
        activity: AppCompatActivity,
        instance: WebViewInstance,
        targetUrl: String?,
        onBottomNav: Boolean,
        navWasInitiatedByDeepLink: Boolean
    ) {
        val webView = getWebView(activity, instance)
        if (!StringUtils.isEmpty(targetUrl)) {
            if (navWasInitiatedByDeepLink) {
                ReferrerStore.referrer = ""
            } else {
                recordCurrentUrl(activity)
            }
            val targetUrlWithBuster = CacheBusterUrls.addCacheBuster(targetUrl!!)
            Log.d(TAG, "toggling to lower level webview with target url: $targetUrlWithBuster")
            getSwipeRefreshLayout(activity, instance).setRefreshing(true)
            webView.loadUrl(targetUrlWithBuster)
            updateWebViewVisibility(activity, instance)
        } else {
            Log.d(TAG, "toggling to $instance (has already loaded).")
            updateWebViewVisibility(activity, instance)
            val urlWithFallback = webView.url ?: "about:blank"
            restorePageContext(activity, instance, urlWithFallback, onBottomNav)
        }
    }

    /**
     * Replaces the query parameter named by the instance's landing page tracking param; on failure the url is kept.
     */
    private fun appendTrackingParam(url: String, webViewInstance: WebViewInstance): String {
        var convertedUrl = url
        try {
            val trackingParam: String = TabMapper.getLandingPageTrackingParamByWebViewInstance(webViewInstance)
            // The parameter name is the text before the first "=", so "ref=tab" gives "ref", whose
            // existing value is removed before the new pair is appended.
            val queryParamName = trackingParam.split("=")[0]
            convertedUrl = AudioUrlUtils.appendParameters(AudioUrlUtils.INSTANCE.removeParameter(url, queryParamName), arrayOf(trackingParam))
        } catch (_: Exception) {}
        return convertedUrl
    }

    /**
     * With tracking, the tab URL is loaded with the landing parameter. Without tracking, a current
     * URL that still carries that parameter is replaced by the bare tab URL, and any other page is
     * reloaded as is.
     */
    private fun reloadWebView(activity: AppCompatActivity, webViewInstance: WebViewInstance, isTrackingRequired: Boolean) {
        val webView = getWebView(activity, webViewInstance)
        val baseUrl = TabMapper.getInstanceUrl(webViewInstance)
        val trackingParam = TabMapper.getLandingPageTrackingParamByWebViewInstance(webViewInstance)
        if (isTrackingRequired) {
            val url = trackingParam?.let { AudioUrlUtils.appendParameters(baseUrl, arrayOf(it)) } ?: baseUrl
            webView.loadUrl(url)
        } else {
            val currentUrl = webView.url
            if (currentUrl != null && trackingParam != null && currentUrl.contains(trackingParam)) {
                webView.loadUrl(baseUrl)
            } else {
                webView.reload()
            }
        }
    }

    /**
     * A blank page never overwrites the referrer; a null URL stores "".
     */
    private fun recordCurrentUrl(activity: AppCompatActivity) {
        val activeWebView = getActiveWebView(activity)
        if (activeWebView.url != "about:blank") {
            ReferrerStore.referrer = if (activeWebView.url != null) activeWebView.url else ""
        }
    }

    /**
     * Spinner colors are derived from the brand color. A pull while offline mode is active skips
     * the refresh. #01 starts spinning because it is the only instance loading real content at
     * setup.
     */
    private fun setupSwipeRefresh(activity: AppCompatActivity, instance: WebViewInstance) {
        val swipeRefresh = getSwipeRefreshLayout(activity, instance)
        val colors = BitmapTinter.getContrastColors(MaterialColors.getColor(swipeRefresh, R.attr.colorBrandPrimaryBase))
        swipeRefresh.setColorSchemeColors(*colors)
        swipeRefresh.setProgressBackgroundColorSchemeColor(MaterialColors.getColor(swipeRefresh, R.attr.colorSwipeRefreshBackground))
        swipeRefresh.setOnRefreshListener {
            if (!ActivityButtons.isOfflineMode(activity)) {
                swipeRefresh.setRefreshing(true)
                refreshWebView(activity, instance, isRecreated = false)
            }
        }
        if (instance == WebViewInstance.TOP_LEVEL_WEB_VIEW_01) swipeRefresh.setRefreshing(true)
    }

    /**
     * 1000 * 60 * 30 = 1,800,000 ms (30 minutes). A top-level tab hidden at t = 0 counts as stale
     * from t = 1,800,001. An instance with no timestamp never counts as stale.
     */
    private fun isInactiveTooLong(webViewInstance: WebViewInstance): Boolean {
        val maxAllowedInactivityTime = 1000 * 60 * 30
        return webViewInstance.isTopLevel &&
               lastVisibleTimes.containsKey(webViewInstance) &&
               lastVisibleTimes[webViewInstance]!! + maxAllowedInactivityTime < System.currentTimeMillis()
    }

    /**
     * One bridge object per instance survives repeated setup calls and is attached to the current
     * WebView each time.
     */
    private fun attachBridgeState(webView: MainContentWebView, instance: WebViewInstance) {
        if (!bridgeStates.containsKey(instance)) {
            bridgeStates[instance] = IOMbWebBridge()
        }
        bridgeStates[instance]!!.attach(webView)
    }

    /**
     * Prefers the shared ReferrerStore value, then the value restored from saved state, then "".
     */
    private fun getReferrerUrlOrDefault(): String {
        return ReferrerStore.referrer ?: referrerUrl ?: ""
    }

    /**
     * Passes the referrer to the page's onPageResume through a javascript: URL.
     */
    internal fun restoreReferrerUrl(activity: AppCompatActivity, instance: WebViewInstance) {
        val webView = getWebView(activity, instance)
        val referrerUrl = getReferrerUrlOrDefault()
        Log.d(TAG, "setting referrer url $referrerUrl on $instance")
        // escape for the single-quoted JavaScript string literal
        val escapedReferrerUrl = referrerUrl.replace("\\", "\\\\").replace("'", "\\'")
        // %1s is replaced as plain text, not as a format specifier.
        val url = "javascript:window.navigator.webBridge.onPageResume('%1s')".replace("%1s", escapedReferrerUrl)
        webView.loadUrl(url)
    }

    /**
     * From the lower-level WebView the page is blanked and the blank-page observer finishes the
     * job. During onboarding it reloads the onboarding URL through pendingTargetUrl; otherwise the
     * referrer is recorded and homeFlag switches to #01. From a top-level tab, #01 is opened with
     * onBottomNav, which forces a refresh.
     */
    fun goHome(activity: AppCompatActivity) {
        if (getActiveWebViewInstance(activity) == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
            if (onboardingPending) {
                pendingTargetUrl = UrlUtils.getOnboardingUrl()
            } else {
                recordCurrentUrl(activity)
                homeFlag = true
            }
            getActiveWebView(activity).loadUrl("about:blank")
        } else {
            navigate(activity, WebViewInstance.TOP_LEVEL_WEB_VIEW_01, onBottomNav = true)
        }
    }

    /**
     * Defaults to #01 and stores that choice, so later calls return there too.
     */
    internal fun showLastTopLevel(activity: AppCompatActivity) {
        if (lastTopLevelInstance == null) {
            lastTopLevelInstance = WebViewInstance.TOP_LEVEL_WEB_VIEW_01
        }
        navigate(activity, lastTopLevelInstance!!)
    }

    /**
     * Does nothing unless the feature flag is on. One leading slash is dropped before joining, so
     * "/a" and "a" give the same URL. The lower-level page being left, or home if it is blank, is
     * parked as pendingTargetUrl before the account URL opens.
     */
    private fun handleAccountRelativePath(relativePath: String, activity: AppCompatActivity) {
        if (!FeatureFlags.isEnabled(Feature.OPEN_OR_NAVIGATE_TO_UI)) {
            return
        }

        var customerBaseUrl = UrlUtils.getCustomerBaseUrl()
        var targetUrl = if (relativePath.startsWith("/")) {
            customerBaseUrl + relativePath.substring(1)
        } else {
            customerBaseUrl + relativePath
        }

        val lowerLevelInstance = WebViewInstance.LOWER_LEVEL_WEB_VIEW
        val webView = getWebView(activity, lowerLevelInstance)
        var urlWithFallback = webView.url
        if (urlWithFallback == "about:blank") {
            urlWithFallback = UrlUtils.getHomeUrl()
        }
        Log.d(TAG, "handleAccountWithRelativePath urlWithFallback: $urlWithFallback")
        pendingTargetUrl = urlWithFallback
        navigate(activity, lowerLevelInstance, targetUrl)
    }

    /**
     * Return target: the given URL, else the lower-level WebView's current URL, else home when
     * that is null or blank. The authenticate URL is opened and the blank-page observer later
     * loads the parked target.
     */
    fun handleAccountLogin(targetUrl: String, activity: AppCompatActivity) {
        if (!FeatureFlags.isEnabled(Feature.OPEN_OR_NAVIGATE_TO_UI)) {
            return
        }

        val lowerLevelInstance = WebViewInstance.LOWER_LEVEL_WEB_VIEW
        var urlWithFallback = if (StringUtils.isEmpty(targetUrl)) {
            getWebView(activity, lowerLevelInstance).url
        } else {
            targetUrl
        }
        if (urlWithFallback == null || urlWithFallback == "about:blank") {
            urlWithFallback = UrlUtils.getHomeUrl()
        }
        Log.d(TAG, "handleAccountLogin $targetUrl | withFallback: $urlWithFallback")
        val authUrl = UrlUtils.getAuthenticateUrl()
        pendingTargetUrl = urlWithFallback
        navigate(activity, lowerLevelInstance, authUrl)
    }

    /**
     * Same fallback as login, using the lower-level WebView's current URL, then the logout URL is
     * opened.
     */
    private fun handleAccountLogout(activity: AppCompatActivity) {
        if (!FeatureFlags.isEnabled(Feature.OPEN_OR_NAVIGATE_TO_UI)) {
            return
        }

        val lowerLevelInstance = WebViewInstance.LOWER_LEVEL_WEB_VIEW
        val webView = getWebView(activity, lowerLevelInstance)
        var urlWithFallback = webView.url
        if (urlWithFallback == null || urlWithFallback == "about:blank") {
            urlWithFallback = UrlUtils.getHomeUrl()
        }
        Log.d(TAG, "handleAccountLogout urlWithFallback: $urlWithFallback")
        val logoutUrl = UrlUtils.getLogoutUrl()

        pendingTargetUrl = urlWithFallback
        navigate(activity, lowerLevelInstance, logoutUrl)
    }

    /**
     * Requires pendingTargetUrl to be set (!!). The home URL, compared without its query, goes to
     * #01, and anything else to the lower-level WebView. A token from the view model is appended;
     * without one, any existing accessToken parameter is stripped. All timestamps are set to 0, so
     * each top-level tab refreshes when next shown.
     */
    internal fun loadPendingTargetUrl(activity: AppCompatActivity) {
        val model: WebPageViewModel by activity.viewModels()
        val topLevelSignedInState = model.getAccessToken().value

        var targetUrl = pendingTargetUrl!!
        var instance = WebViewInstance.LOWER_LEVEL_WEB_VIEW

        if (UrlUtils.stripQuery(targetUrl) == UrlUtils.getHomeUrl()) {
            instance = WebViewInstance.TOP_LEVEL_WEB_VIEW_01
        }

        if (!StringUtils.isEmpty(topLevelSignedInState)) {
            targetUrl = AudioUrlUtils.appendParameters(targetUrl, arrayOf("accessToken=${topLevelSignedInState}"))
        } else if (targetUrl.contains("accessToken=")) {
            var eqParamName = "accessToken="
            // Splitting "accessToken=" at "=" leaves the name "accessToken" for removeParameter.
            val paramName = eqParamName.split("=")[0]
            targetUrl = AudioUrlUtils.INSTANCE.removeParameter(targetUrl, paramName)
        }

        WebViewInstance.values().forEach {
            lastVisibleTimes[it] = 0
        }

        Log.d(TAG, "now loading pending target url with access token: $targetUrl")
        pendingTargetUrl = null
        navigate(activity, instance, targetUrl)
    }

    /**
     * Clears the parked URL before navigating and marks all tabs stale, as after a token change.
     */
    internal fun loadPendingIapUrl(activity: AppCompatActivity) {
        WebViewInstance.values().forEach {
            lastVisibleTimes[it] = 0
        }
        val target = pendingTargetUrlIap
        pendingTargetUrlIap = null
        navigate(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW, target)
    }

    /**
     * Registers every client observer on the activity lifecycle. Most act only while their
     * instance is visible, so hidden WebViews do not drive the UI.
     */
    private fun createWebViewClient(activity: AppCompatActivity, instance: WebViewInstance): MainContentWebViewClient {
        val wvClient = MainContentWebViewClient(instance)

        wvClient.currentUrlLiveData.observe(activity, FunctionObserver(ContentUrlObserver(instance, activity, this)))

        wvClient.canGoBackLiveData.observe(activity, FunctionObserver(ThirdLevelObserver(instance, activity)))

        wvClient.accessTokenLiveData.observe(activity, FunctionObserver(AccessTokenObserver(instance, activity)))

        wvClient.pageLoadedLiveData.observe(activity, FunctionObserver { t ->
            if (isWebViewVisible(activity, instance)) {
                Log.d(TAG, "onContentFinishedLoading observed from $instance: $t")
                (activity as WebViewActions).onContentFinishedLoading(instance)
            }
        })
        // every error posted is a recoverable network error of the page itself
        wvClient.errorLiveData.observe(activity, FunctionObserver { _ ->
            if (isWebViewVisible(activity, instance)) {
                // Error message shown only for the visible instance.
                ActivityButtons.showMessage(R.string.web_util_page_load_error, activity)
            }
        })

        // For the visible lower-level WebView, the started URL is remembered for onResumeWebView.
        // In offline mode any visible page start opens the playlist and marks every tab stale.
        wvClient.pageStartLiveData.observe(activity, FunctionObserver { t ->
            if (isWebViewVisible(activity, instance)) {
                if (!instance.isTopLevel) {
                    pendingLoadUrl = t
                }
                if (ActivityButtons.isOfflineMode(activity)) {
                    ActivityButtons.showPlaylist(activity)
                    for (key in WebViewInstance.values()) {
                        lastVisibleTimes[key] = 0L
                    }
                }
            }
        })

        // marks the instance for an auto-back on resume
        wvClient.partnerAppLiveData.observe(activity, FunctionObserver { partner ->
            if (isWebViewVisible(activity, instance)) {
                // The !! requires a non-null value; false leaves any earlier autoBackInstance in
                // place.
                if (partner!!) {
                    autoBackInstance = instance
                }
            }
        })

        if (instance.isTopLevel) {
            // Only top-level clients report URLs meant for another WebView; the observer receives
            // this controller to navigate.
            wvClient.otherWebViewLiveData.observe(activity, FunctionObserver(DifferentViewUrlObserver(instance, this, activity)))
        } else {
            // Handle pending navigation once the lower-level WebView shows the blank page
            wvClient.blankPageLiveData.observe(activity, FunctionObserver {
                // Checked in priority order, and at most one action runs per blank page: back to
                // the last tab, then home, then the parked account target, then the parked
                // purchase URL.
                if (blankPageFlag) {
                    Log.d(TAG, "now toggling on blank page having become visible")
                    blankPageFlag = false
                    showLastTopLevel(activity)
                } else if (homeFlag) {
                    Log.d(TAG, "now toggling to home on blank page having become visible")
                    homeFlag = false
                    navigate(activity, WebViewInstance.TOP_LEVEL_WEB_VIEW_01, onBottomNav = true)
                } else if (!StringUtils.isEmpty(pendingTargetUrl)) {
                    loadPendingTargetUrl(activity)
                } else if (!StringUtils.isEmpty(pendingTargetUrlIap)) {
                    Log.d(TAG, "now toggling to lower level WebView on blank page having become visible after IAP")
                    loadPendingIapUrl(activity)
                }
            })
        }
        return wvClient
    }

    /**
     * Onboarding is cleared before goHome, so goHome records the referrer and sets homeFlag
     * instead of parking the onboarding URL again.
     */
    private fun handleOnboardingSubmitted(pushTagsJson: String, postponePermissionDialog: Boolean, activity: AppCompatActivity) {
        onboardingPending = false
        (activity as WebViewActions).onOnboardingSubmitted(pushTagsJson, postponePermissionDialog)
        goHome(activity)
    }

    /**
     * Compares the event type with the application's keys, and the first match wins; unknown types
     * are ignored. event.second is a login target, an account path or a PDF URL depending on the
     * branch.
     */
    internal fun handleAccountEvent(event: Pair<String, String>, activity: AppCompatActivity) {
        val eventType = event.first
        if (eventType == MainApplication.getInstance().navigateToLoginExtraKey) {
            handleAccountLogin(event.second, activity)
        } else if (eventType == MainApplication.getInstance().navigateToLogoutExtraKey) {
            handleAccountLogout(activity)
        } else if (eventType == MainApplication.getInstance().navigateToAccountExtraKey) {
            handleAccountRelativePath(event.second, activity)
        } else if (
               eventType == MainApplication.getInstance().navigateToPlaylistExtraKey ||
               eventType == MainApplication.getInstance().navigateToOfflineLibraryExtraKey ||
               eventType == MainApplication.getInstance().navigateToFontSizeSettingsExtraKey ||
               eventType == MainApplication.getInstance().navigateToNightModeSettingsExtraKey ||
               eventType == MainApplication.getInstance().navigateToPushSettingsExtraKey ||
               eventType == MainApplication.getInstance().navigateToNativeSettingsExtraKey) {

            (activity as WebViewActions).openNativePage(event.first)
        } else if (eventType == MainApplication.getInstance().notifyPlaylistNewEntriesStateChangedExtraKey) {
            (activity as WebViewActions).refreshPlaylist()
        } else if (eventType == MainApplication.getInstance().openExternalPdfExtraKey) {
            (activity as WebViewActions).openExternalPdf(event.second)
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun handleOnboardingEvent(event: Pair<String, Any?>, activity: AppCompatActivity) {
        if (event.first == MainApplication.getInstance().submitOnboardingExtraKey) {
            // Only the Pair type is checked at runtime; a wrong element type fails where the
            // element is used.
            val onboardingParams = event.second as Pair<String, Boolean>
            handleOnboardingSubmitted(onboardingParams.first, onboardingParams.second, activity)
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun handleDownloadOrShareEvent(event: Pair<String, Any?>, activity: AppCompatActivity) {
        if (event.first == MainApplication.getInstance().triggerPublicationDownloadExtraKey) {
            // Download payload is a URL paired with a meta URL; a sharing payload is a title with
            // an optional link.
            val urlAndMetaUrl = event.second as Pair<String, String>
            (activity as WebViewActions).startPublicationDownload(urlAndMetaUrl)
        } else if (event.first == MainApplication.getInstance().contentForSharingExtraKey) {
            val titleAndLink = event.second as Pair<String, String?>
            (activity as WebViewActions).shareContent(titleAndLink)
        }
    }

    companion object {
        /**
         * Log tag used by every Log call in this class.
         */
        private const val TAG = "MultiWebViewController"
    }
}
