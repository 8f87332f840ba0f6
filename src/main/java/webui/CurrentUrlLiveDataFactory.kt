package webui

import androidx.lifecycle.s_2

/**
 * Lazy initializer for the current URL holder, set on every non-blank page start.
 */
internal object CurrentUrlLiveDataFactory : () -> s_2<String> {
    override fun invoke() = s_2<String>()
}
