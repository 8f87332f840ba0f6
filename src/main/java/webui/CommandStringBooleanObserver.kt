/*
 * Relays each command with a string-and-boolean payload from a web view instance to the
 * controller's onboarding handler, along with the host activity. The nested pair is passed on
 * unchanged.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

// CommandStringBoolean
internal class CommandStringBooleanObserver(
    private val instance: WebViewInstance,
    private val controller: WebViewController,
    private val host: AppCompatActivity
) : (Pair<String, Pair<String, Boolean>>) -> Unit {
    override fun invoke(value: Pair<String, Pair<String, Boolean>>) {
        Log.d("MultiWebViewController", "new commandWithPairOfStringAndBooleanPayload observed from $instance: $value")
        controller.handleOnboardingEvent(value, host)
    }
}
