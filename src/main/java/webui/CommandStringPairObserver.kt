/*
 * Relays each command with a pair-of-strings payload from a web view instance to the controller's
 * download-or-share handler, along with the host activity. The payload is passed on unchanged.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

// CommandStringPair
internal class CommandStringPairObserver(
    private val instance: WebViewInstance,
    private val controller: WebViewController,
    private val host: AppCompatActivity
) : (Pair<String, Pair<String, String>>) -> Unit {
    override fun invoke(value: Pair<String, Pair<String, String>>) {
        Log.d("MultiWebViewController", "new commandWithPairOfStringsPayload observed from $instance: $value")
        controller.handleDownloadOrShareEvent(value, host)
    }
}
