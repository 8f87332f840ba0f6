package webui

import androidx.lifecycle.s_2

/**
 * Used as a lazy initializer, so each client gets its own fresh instance.
 */
internal object MagazineLiveDataFactory : () -> s_2<String> {
    override fun invoke() = s_2<String>()
}
