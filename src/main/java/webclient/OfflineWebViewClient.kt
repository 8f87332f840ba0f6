package webclient

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import transition.IntentFactory

/**
 * WebViewClient of the offline reader: the stored publication's own pages (file URLs, and anchors within
 * them) stay in the view, any other link (web pages, mail) is handed on to the app's URL handling.
 */
class OfflineWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme == "file") {
            return false
        }
        IntentFactory.openUrl(url.toString(), view.context)
        return true
    }
}
