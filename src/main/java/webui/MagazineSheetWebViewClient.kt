/*
 * WebView client for the magazine sheet. After each page finishes, it asks the SZM session for its
 * multi-identifier and hands it to the page's iom.setMultiIdentifier through a javascript: URL.
 * Links with a host, and mailto links, leave this WebView: miscellaneous ones go to
 * IntentFactory.openUrl, and the others are posted to liveData unless they contain ?from=404. Any
 * other URL is loaded here.
 */
package webui

import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import app.util.UrlUtils
import transition.IntentFactory
import app.tracking.BaseSession
import app.tracking.SessionType

class MagazineSheetWebViewClient : ErrorNotifyingWebViewClient()
{
	private fun injectMultiIdentifier(webView : WebView?)
	{
		val session = BaseSession.getSession(SessionType.SZM)
		session.requestMultiIdentifier { multiIdentifier -> runMultiIdentifierScript(webView, multiIdentifier) }
	}

	/**
	 * Created on first access through MagazineLiveDataFactory. postValue may be called from any
	 * thread, and if several URLs are posted before dispatch, observers see only the last one.
	 */
	val liveData by lazy(MagazineLiveDataFactory)

	override fun onPageFinished(view: WebView, url: String?)
	{
		super.onPageFinished(view, url)
		injectMultiIdentifier(view)
	}

	override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?)
	{
		super.onReceivedSslError(view, handler, error)
	}

	override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
	{
		Log.d("MagazineSheetWebViewCl", "MagazineSheetWebViewClient::shouldOverrideUrlLoading: url: $url, webview.url: ${webView.url}, orig: ${webView.originalUrl}")
		if (UrlUtils.isMiscellaneousUrl(url) && (UrlUtils.hasHost(url) || UrlUtils.isMailtoUrl(url)))
		{
			IntentFactory.openUrl(url, webView.context)
			return true
		}
		else if (!url.contains("?from=404") &&
			(UrlUtils.hasHost(url) || UrlUtils.isMailtoUrl(url)))
		{
			Log.d(
				"MagazineSheetWebViewCl",
				"MagazineSheetWebViewClient - urlForDifferentWebView: $liveData"
			)
			liveData.postValue(url)
			return true
		}
		return false
	}

	companion object
	{
		private fun runMultiIdentifierScript(view: WebView?, multiIdentifier: String)
		{
			Log.d("MagazineSheetWebViewCl", "onMultiIdentifier: $multiIdentifier")
			// The identifier is put as it is between the quotes of the script argument.
			val setMultiIdentifier = "javascript:iom.setMultiIdentifier('%1s')".replace("%1s", multiIdentifier)
			view?.loadUrl(setMultiIdentifier)
		}
	}
}
