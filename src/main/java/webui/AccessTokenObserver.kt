/*
 * Forwards each observed access token, which may be null, into the activity-scoped
 * WebPageViewModel. The web view instance is only used in the log message.
 */
package webui

import android.util.Log

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

// AccessToken
internal class AccessTokenObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        Log.d("MultiWebViewController", "accessToken observed from $instance")
        val vm = host.viewModels<WebPageViewModel>().value
        vm.setAccessToken(token)
    }
}
