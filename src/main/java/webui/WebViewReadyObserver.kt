/*
 * Tells the WebViewHost activity that the emitting instance is ready. The boolean is only logged,
 * so an observed false triggers the same callback.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import app.callbacks.WebViewHost

// WebViewReady
internal class WebViewReadyObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity
) : (Boolean) -> Unit {
    override fun invoke(isReady: Boolean) {
        Log.d("MultiWebViewController", "webViewReady observed from $instance: $isReady")
        (host as WebViewHost).onWebViewReady(instance)
    }
}
