/*
 * Asks the controller to navigate the lower-level web view to each URL that a web view wants shown
 * elsewhere. This happens whichever instance emitted the URL.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

// DifferentViewUrl
internal class DifferentViewUrlObserver(
    private val instance: WebViewInstance,
    private val controller: WebViewController,
    private val host: AppCompatActivity
) : (String) -> Unit {
    override fun invoke(url: String) {
        Log.d("MultiWebViewController", "url for different WebView observed from $instance: $url")
        controller.navigate(host, WebViewInstance.LOWER_LEVEL_WEB_VIEW, url)
    }
}
