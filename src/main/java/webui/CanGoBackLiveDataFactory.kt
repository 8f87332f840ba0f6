package webui

import androidx.lifecycle.s_2

/**
 * Lazy initializer for the back state of the lower level WebView.
 */
internal object CanGoBackLiveDataFactory : () -> s_2<Boolean> {
    override fun invoke() = s_2<Boolean>()
}
