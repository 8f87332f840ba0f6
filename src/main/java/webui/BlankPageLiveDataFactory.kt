package webui

import androidx.lifecycle.s_2

/**
 * Lazy initializer for the blank page signal of the lower level WebView.
 */
internal object BlankPageLiveDataFactory : () -> s_2<Boolean> {
    override fun invoke() = s_2<Boolean>()
}
