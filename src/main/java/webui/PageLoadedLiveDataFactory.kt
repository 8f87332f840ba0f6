package webui

import androidx.lifecycle.s_2

/**
 * Lazy initializer for the page loaded signal, raised at full progress.
 */
internal object PageLoadedLiveDataFactory : () -> s_2<Boolean> {
    override fun invoke() = s_2<Boolean>()
}
