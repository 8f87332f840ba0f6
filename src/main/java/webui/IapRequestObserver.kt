/*
 * Hands each in-app purchase request from a web view instance to the hosting activity. The host
 * must implement WebViewHost, or the cast throws.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import app.callbacks.WebViewHost

// IapRequest
internal class IapRequestObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity
) : (InAppPurchaseRequest) -> Unit {
    override fun invoke(request: InAppPurchaseRequest) {
        Log.d("MultiWebViewController", "new iapRequest observed from $instance: $request")
        (host as WebViewHost).handleIapRequest(request)
    }
}
