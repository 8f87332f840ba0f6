/*
 * Relays each command with a string payload from a web view instance to the controller's account
 * handler, along with the host activity. The pair is not changed.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

// CommandString
internal class CommandStringObserver(
    private val instance: WebViewInstance,
    private val controller: WebViewController,
    private val host: AppCompatActivity
) : (Pair<String, String>) -> Unit {
    override fun invoke(value: Pair<String, String>) {
        Log.d("MultiWebViewController", "new commandWithStringPayload observed from $instance: $value")
        controller.handleAccountEvent(value, host)
    }
}
