/*
 * WebView client for the main content views; webViewInstance selects top-level or lower-level
 * behaviour. It reports through lazily created LiveData: the current URL and back state when a
 * page starts, blank-page and page-loaded signals on commit and finish, and access tokens, URLs
 * for another WebView and partner-app launches from shouldOverrideUrlLoading. That method runs its
 * checks in a fixed order. It rewrites account logout URLs, answers the nativeapp close schemes by
 * loading about:blank and opens external links through IntentFactory. After each page finishes,
 * the SZM multi-identifier is injected by script.
 */
package webui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import app.preferences.AppPreferences
import app.util.CacheBusterUrls
import app.util.ContentType
import app.util.TabMapper
import app.util.UrlUtils
import de.tordevo.android.app.spon.webview.MainContentWebView
import app.util2.AudioUrlUtils
import app.util2.Diagnostics
import app.util2.FeatureFlags
import app.util2.StringUtils
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import transition.IntentFactory
import navigation.ReferrerStore
import app.tracking.BaseSession
import app.tracking.SessionType

class MainContentWebViewClient(private val webViewInstance : WebViewInstance) : ErrorNotifyingWebViewClient() {
	/**
	 * Splits on the literal accessToken=, and only a single occurrence gives a token. For example,
	 * x?accessToken=abc&y=1 returns abc&y=1, since everything after the marker is kept. A second
	 * occurrence, or nothing after the marker, returns null.
	 */
	private fun parseAccessToken(url : String) : String? {
		val splitUrl = url.split("accessToken=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
		return if (splitUrl.size == 2) splitUrl[1] else null
	}

	private fun isCloseAccountUrl(url : String) : Boolean {
		var isAccountHostWithScheme = false
		if (StringUtils.isEmpty(url)) {
			return isAccountHostWithScheme
		}

		try {
			val uri = Uri.parse(url)
			// check host and scheme
			isAccountHostWithScheme = (uri.host == "closeaccount" && uri.scheme == "nativeapp")
		}
		catch (e: Exception) {
			Log.d("customer_management", "uri exception checking account host/scheme: $url, error: ${e.message}")
		}

		return isAccountHostWithScheme
	}

	private fun isCloseAfterAccessTokenUrl(url : String) : Boolean {
		var isCloseAfterAccessTokenHostWithScheme = false
		if (StringUtils.isEmpty(url)) {
			return isCloseAfterAccessTokenHostWithScheme
		}

		try {
			val uri = Uri.parse(url)
			// check host and scheme
			isCloseAfterAccessTokenHostWithScheme = (uri.host == "closeafteraccesstoken" && uri.scheme == "nativeapp")
		}
		catch (e: Exception) {
			Log.d("MainContentWebViewCl", "uri exception checking account host/scheme: $url , error:  ${e.message}")
		}

		return isCloseAfterAccessTokenHostWithScheme
	}

	/**
	 * Only while the current page is an Outbrain URL does a link classified as MISCELLANEOUS count
	 * as a partner-app link.
	 */
	private fun isPartnerAppUrl(webView : WebView, urlToCheck : String) : Boolean
	{
		if (UrlUtils.isOutbrainUrl(webView.url)) {
			val siteUrlInfo = UrlUtils.classifyUrl(urlToCheck, false)
			return siteUrlInfo == ContentType.MISCELLANEOUS
		}
		return false
	}

	private fun isCloseAfterAccessTokenRedirect(urlToCheck : String) : Boolean {
		return ((urlToCheck.contains("abmelden.html")) && (urlToCheck.contains("targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken")))
	}

	/**
	 * A logout page whose targetUrl is neither close scheme; shouldOverrideUrlLoading appends the
	 * closeaccount target to it.
	 */
	private fun isAccountLogoutPage(urlToCheck : String) : Boolean {
		return ((urlToCheck.contains("abmelden.html")) && (!urlToCheck.contains("targetUrl=nativeapp%3A%2F%2Fcloseaccount")) && (!urlToCheck.contains("targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken")))
	}

	private fun isLogoutRedirect(urlToCheck : String) : Boolean {
		return urlToCheck.contains("logoutredirect")
	}

	/**
	 * True when the view was redirected away from about:blank, when a redirect added or removed
	 * the tracking parameter (xor), or when the URL has ?from=404. URLs that match stay in this
	 * view rather than going to another WebView.
	 */
	private fun hasTrackingChanged(view: WebView, url: String): Boolean {
		if (view.url != view.originalUrl) {
			if (view.originalUrl == "about:blank") return true

			// Check if the presence of the tracking parameter changed
			if (TabMapper.containsTrackingParameter(view.originalUrl) xor TabMapper.containsTrackingParameter(view.url)) return true
		}
		return url.contains("?from=404")
	}

	/**
	 * For example, abmelden.html?targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken becomes the
	 * same URL with closeaccount; other URLs come back unchanged.
	 */
	private fun rewriteLogoutUrl(urlToCheck : String) : String {
		if (urlToCheck.contains("abmelden.html")) {
			if (urlToCheck.contains("targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken")) {
				return urlToCheck.replace("targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken", "targetUrl=nativeapp%3A%2F%2Fcloseaccount")
			}
		}
		return urlToCheck
	}

	private fun injectMultiIdentifier(webView : WebView?)
	{
		val session = BaseSession.getSession(SessionType.SZM)
		session.requestMultiIdentifier { multiIdentifier -> runMultiIdentifierScript(webView, multiIdentifier) }
	}

	/**
	 * Each LiveData is built from its factory object on first access. setValue requires the main
	 * thread, where WebViewClient callbacks run.
	 */
	val accessTokenLiveData by lazy(AccessTokenLiveDataFactory)

	val currentUrlLiveData by lazy(CurrentUrlLiveDataFactory)

	val otherWebViewLiveData by lazy(OtherWebViewLiveDataFactory)

	val blankPageLiveData by lazy(BlankPageLiveDataFactory)

	val pageLoadedLiveData by lazy(PageLoadedLiveDataFactory)

	val canGoBackLiveData by lazy(CanGoBackLiveDataFactory)

	val partnerAppLiveData by lazy(PartnerAppLiveDataFactory)

	override fun onPageCommitVisible(view: WebView, url: String?) {
		super.onPageCommitVisible(view, url)
		Log.d("MainContentWebViewCl", "onPageCommitVisible for webViewInstance: $webViewInstance + for url: $url")
		// Acts only when the flag is on, the URL is about:blank and this is the lower-level view.
		// Where VISUAL_STATE_CALLBACK is supported, the signal waits until the blank page has been
		// drawn; otherwise it is posted at once.
		if (FeatureFlags.isBlankPageOnCommitVisibleEnabled() && url == "about:blank" && webViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW)
		{
			Log.d("MainContentWebViewCl", "onBlankPageVisible on lower level WebView")
			if (WebViewFeature.isFeatureSupported("VISUAL_STATE_CALLBACK")) {
				WebViewCompat.postVisualStateCallback(view, 123456789L) { l -> onVisualStateComplete(this@MainContentWebViewClient, l) }
			} else {
				blankPageLiveData.postValue(true)
			}
		}
	}

	override fun onPageFinished(view: WebView, url: String?)
	{
		super.onPageFinished(view, url)
		Log.d("MainContentWebViewCl", "onPageFinished for webViewInstance: $webViewInstance + for url: $url")
		// Clearing history drops the back/forward list, so pages before the blank one can no
		// longer be reached with back.
		if (url == "about:blank" && webViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW)
		{
			Log.d("MainContentWebViewCl", "clearing history of lower level webView")
			view.clearHistory()
			if (FeatureFlags.isBlankPageOnFinishedEnabled()) {
				Log.d("MainContentWebViewCl", "onBlankPageFinished on lower level WebView")
				blankPageLiveData.postValue(true)
			}
		}
		// Page-loaded is signalled only for real pages at full progress.
		if (url != "about:blank" && view.progress == 100)
		{
			pageLoadedLiveData.postValue(true)
		}
		injectMultiIdentifier(view)
	}

	override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?)
	{
		super.onPageStarted(view, url, favicon)
		// about:blank never updates the URL or the back state. In the lower-level view, back is
		// offered only when the previous entry is not blank.
		if (url != "about:blank")
		{
			currentUrlLiveData.setValue(url)
			if (webViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
				canGoBackLiveData.setValue(view.canGoBack() && !(view as MainContentWebView).hasBlankPreviousPage())
			}
		}
	}

	override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?)
	{
		super.onReceivedSslError(view, handler, error);
	}

	override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
	{
		Log.d("MainContentWebViewCl", "shouldOverrideUrlLoading: url: $url, webview.url: ${webView.url}, orig: ${webView.originalUrl}")

		// Checks run in order: same-URL reload, logout-page rewrites, token capture, nativeapp
		// close schemes, external links, hand-off to another WebView, then the cache buster. Each
		// case that returns ends the check.
		if (webView.url != null && webView.url == url) {
			webView.reload()
			return true
		} else if (isCloseAfterAccessTokenRedirect(url)) {
			webView.loadUrl(rewriteLogoutUrl(url))
			return true
		} else if (isAccountLogoutPage(url)) {
			val urlWithParam = AudioUrlUtils.appendParameters(url, arrayOf("targetUrl=nativeapp%3A%2F%2Fcloseaccount"))
			webView.loadUrl(urlWithParam)
			return true
		}

		// Token capture does not return, so a closeafteraccesstoken URL that carries a token first
		// publishes the token and then loads about:blank below.
		if (url.contains(UrlUtils.getAccountUrl()) || url.contains("nativeapp")) {
			if (url.contains("accessToken=")) {
				val accessToken = parseAccessToken(url)
				Log.d("MainContentWebViewCl", "parsing and sending along accessToken: $accessTokenLiveData")
				accessTokenLiveData.setValue(accessToken)
			}
		}

		if (isCloseAfterAccessTokenUrl(url)) {
			Log.d("MainContentWebViewCl", "host/scheme to close screen after access token was detected; loading blank page instead")
			// The referrer records the page shown before about:blank replaces it, or an empty
			// string when the view has no URL.
			ReferrerStore.referrer = webView.url ?: ""
			webView.loadUrl("about:blank")
			return true
		}

		if (isCloseAccountUrl(url)) {
			Log.d("MainContentWebViewCl", "host/scheme to close screen after logout was detected; loading blank page instead")
			// Logout publishes null as the token and clears the cookie handler before blanking.
			accessTokenLiveData.setValue(null)
			Diagnostics.clearCookieHandler()
			ReferrerStore.referrer = webView.url ?: ""
			webView.loadUrl("about:blank")
			return true
		}

		// don't open a partner app for logout request
		if (UrlUtils.isMiscellaneousUrl(url) && (UrlUtils.hasHost(url) || UrlUtils.isMailtoUrl(url)) && !isLogoutRedirect(url))
		{
			Log.d("MainContentWebViewCl", "handleUrlInPartnerAppOrChromeTab: $url")
			// The partner-app flag is posted only for links followed from an Outbrain page; the
			// URL is opened externally either way.
			if (isPartnerAppUrl(webView, url)) {
				partnerAppLiveData.postValue(true)
			}
			IntentFactory.openUrl(url, webView.context)
			return true
		}


		// A top-level view passes hosted and mailto URLs to otherWebViewLiveData. It keeps them
		// itself only when tracking changed or the URL is a logout redirect.
		if (webViewInstance.isTopLevel &&
			!hasTrackingChanged(webView, url) &&
			(UrlUtils.hasHost(url) || UrlUtils.isMailtoUrl(url)) &&
			!isLogoutRedirect(url))
		{
			Log.d("MainContentWebViewCl", "urlForDifferentWebView: $url")
			otherWebViewLiveData.setValue(url)
			return true
		}

		// A lower-level view records its current page as referrer before navigating.
		if (!webViewInstance.isTopLevel) {
			ReferrerStore.referrer = webView.url ?: ""
		}

		// The cache-buster branch applies only to lower-level views and repeats the tracking and
		// logout exclusions. Anything not handled falls through to false, so the WebView loads it
		// normally.
		val isDevelopmentBuild = AppPreferences.isDevCacheBusterEnabled()

		if (isDevelopmentBuild &&
			!webViewInstance.isTopLevel &&
			url != "about:blank" &&
			!hasTrackingChanged(webView, url) &&
			UrlUtils.hasHost(url) &&
			!isLogoutRedirect(url)) {
			// Adds a cache buster to requests in the lower level WebView when the dev setting is enabled
			val urlWithCacheBuster = CacheBusterUrls.addCacheBuster(url)
			Log.d("MainContentWebViewCl", "loading url with cache Buster on lower level WebView: $urlWithCacheBuster")
			webView.loadUrl(urlWithCacheBuster)
			return true
		}
		return false
	}

	companion object
	{
		private fun runMultiIdentifierScript(view: WebView?, multiIdentifier: String)
		{
			Log.d("MainContentWebViewCl", "onMultiIdentifier: $multiIdentifier")
			// The identifier is placed unchanged inside the quoted script argument.
			val setMultiIdentifierEscaped = "javascript:iom.setMultiIdentifier('%1s')".replace("%1s", "$multiIdentifier")
			view?.loadUrl(setMultiIdentifierEscaped)
		}

		// Signals a blank page only when the returned id matches the one posted in
		// onPageCommitVisible.
		private fun onVisualStateComplete(client: MainContentWebViewClient, l: Long) {
			Log.d("MainContentWebViewCl", "postVisualStateCallback - onComplete: $l")
			if (l == 123456789L) {
				client.blankPageLiveData.postValue(true)
			}
		}
	}
}
