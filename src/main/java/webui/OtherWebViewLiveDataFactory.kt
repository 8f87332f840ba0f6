package webui

import androidx.lifecycle.s_2

/**
 * Lazy initializer for URLs handed to the other WebView.
 */
internal object OtherWebViewLiveDataFactory : () -> s_2<String> {
    override fun invoke() = s_2<String>()
}
