/*
 * Stores each page context under its web view instance in the shared WebPageViewModel. It is also
 * published as the latest page context, but only when that instance is visible.
 */
package webui

import android.util.Log

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

// PageContext
internal class PageContextObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity,
    private val controller: WebViewController
) : (PageContext) -> Unit {
    override fun invoke(pageContext: PageContext) {
        Log.d("MultiWebViewController", "new pageContext observed from $instance: $pageContext")
        val vm = host.viewModels<WebPageViewModel>().value
        vm.setPageContext(instance, pageContext)
        // Without this check, a background web view could overwrite the latest context with a page
        // the user isn't looking at.
        if (controller.isWebViewVisible(host, instance)) {
            vm.setLatestPageContext(pageContext)
        }
    }
}
