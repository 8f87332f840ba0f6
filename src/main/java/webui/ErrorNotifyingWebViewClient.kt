package webui

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.MutableLiveData
import app.util2.FeatureFlags
import app.util.ContentType
import app.util.UrlUtils

/**
 * Implementation of a regular [WebViewClient] which also stores an information about
 * the last occurred error (if any) of a page load.
 * When having a client set as WebViewClient of a WebView, it's possible to poll the [errorLiveData]
 * whether an error occurred or not; the error encoding is the same as in [WebViewClient] and [WebResourceError]
 *
 */
abstract class ErrorNotifyingWebViewClient : WebViewClient() {
    private enum class LoadState {
        WAITING,
        IGNORING
    }

    private var lastErrorTimestamp: Long = 0;

    /**
     * state to detect whether the error was during basic host loading or just an external asset
     */
    private var state: LoadState? = null

    /**
     * remember content type that was loaded previously
     */
    private var currentLink: ContentType? = null

    /**
     * mutable version of the page start LiveData with the URL provided by onPageStarted().
     */
    val pageStartLiveData: MutableLiveData<String?> by lazy { MutableLiveData<String? >() }

    /**
     * mutable version of the network error type that was observed when loading web content
     */
    val errorLiveData: MutableLiveData<Int?> by lazy { MutableLiveData<Int?>() }

    init {
        state = LoadState.WAITING
    }

    private fun isRecoverableErrorCode(errorCode: Int): Boolean {
        return errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION
                || errorCode == WebViewClient.ERROR_TIMEOUT
    }

    /**
     * check if the provided URL is classified the same as the current link;
     * returns true, if they match
     */
    private fun isCurrentLink(url: String?): Boolean {
        return this.currentLink != null && UrlUtils.classifyUrl(
            url,
            false
        ) == this.currentLink
    }

    private fun notifyError(errorCode: Int, failingUrl: String?) {
        Log.d(
            "ErrorNotifyingWebViewCl",
            "received webview error with errorCode $errorCode | failingUrl == $failingUrl"
        )

        if (!isCurrentLink(failingUrl)) {
            // error did occur on any external resource of the web page -> ignoring it
            return
        }

        if (isRecoverableErrorCode(errorCode) && FeatureFlags.isErrorTrackingEnabled()) {
            lastErrorTimestamp = System.currentTimeMillis()
        }

        if (state == LoadState.WAITING && isRecoverableErrorCode(errorCode)) {
            Log.d(
                "ErrorNotifyingWebViewCl",
                "Notifying about occurred webView error code: $errorCode"
            )

            // only post error immediately to observers if we are still in a critical loading phase
            // relevant for page in general, not for each single asset
            errorLiveData.postValue(errorCode)
            state = LoadState.IGNORING // ignore errors that might come later from e.g. images
        }
    }


    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)

        Log.d("ErrorNotifyingWebViewCl", "onPageFinished: $url")

        // don't forward any new errors - just a secondary safe guard if onPageStarted would not
        // have been called for some reason in order ignore errors that come later on
        state = LoadState.IGNORING
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        Log.d("ErrorNotifyingWebViewCl", "onPageStarted: $url")

        // initiated a new page load via loadUrl() or a redirect
        state = LoadState.WAITING

        val isAboutBlank = url == "about:blank"

        val isLongEnoughAfterLastError =
            FeatureFlags.isNativeNavigationEnabled() || System.currentTimeMillis() > lastErrorTimestamp + 100

        if (!isAboutBlank) {
            currentLink = UrlUtils.classifyUrl(url, false)
        }

        // `about:blank` is typically an intermediate page that should be ingored.
        //
        // a certain time span must be in between 2 different pages though in order to only
        // notify about a start of a new page load if it really was not caused by the previous error
        if (!isAboutBlank && isLongEnoughAfterLastError) {
            pageStartLiveData.postValue(url)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        notifyError(errorCode, failingUrl)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
        var urlAsString: String? = null
        if (request.getUrl() != null) {
            urlAsString = request.getUrl().toString()
        }
        notifyError(error.errorCode, urlAsString)
    }

    companion object
}
