/*
 * Copies each observed third-navigation-level flag into the shared WebPageViewModel. The emitting
 * instance is ignored beyond logging, so any web view can set the flag.
 */
package webui

import android.util.Log

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

// ThirdLevelNavigation
internal class ThirdLevelObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity
) : (Boolean) -> Unit {
    override fun invoke(isThird: Boolean) {
        Log.d("MultiWebViewController", "new isThirdNavigationLevel observed from $instance: $isThird")
        val vm = host.viewModels<WebPageViewModel>().value
        vm.setThirdNavigationLevel(isThird)
    }
}
