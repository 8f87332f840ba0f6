/*
 * Stores each bookmark status under its web view instance in the shared WebPageViewModel. It also
 * becomes the current bookmark status, but only while that instance is visible.
 */
package webui

import android.util.Log

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

// BookmarkStatus
internal class BookmarkStatusObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity,
    private val controller: WebViewController
) : (Boolean) -> Unit {
    override fun invoke(status: Boolean) {
        Log.d("MultiWebViewController", "new bookmarkStatus observed from $instance: $status")
        val vm = host.viewModels<WebPageViewModel>().value
        vm.setBookmarkStatus(instance, status)
        // A hidden instance updates only its own stored status, so the current status keeps
        // following the page on screen.
        if (controller.isWebViewVisible(host, instance)) {
            vm.setCurrentBookmarkStatus(status)
        }
    }
}
