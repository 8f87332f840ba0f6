/*
 * Reports each new content URL to the host, which must be a MessageListener, together with the
 * controller's onboardingPending flag. For the lower-level web view only, it then consumes the
 * controller's lowerVisibleFlag.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import app.callbacks.MessageListener

// ContentUrl
internal class ContentUrlObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity,
    private val controller: WebViewController
) : (String) -> Unit {
    override fun invoke(contentUrl: String) {
        Log.d("MultiWebViewController", "new contentUrl observed from $instance: $contentUrl")
        (host as MessageListener).onContentUrlChanged(contentUrl, instance, controller.onboardingPending)
        // The flag is cleared before the referrer URL is restored. So only the first content URL
        // after the flag is set triggers a restore, and later URLs do not.
        if (instance == WebViewInstance.LOWER_LEVEL_WEB_VIEW && controller.lowerVisibleFlag) {
            controller.lowerVisibleFlag = false
            controller.restoreReferrerUrl(host, instance)
        }
    }
}
