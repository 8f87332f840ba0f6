package webui

import androidx.lifecycle.s_2

/**
 * Lazy initializer for the access token holder; null marks a signed out account.
 */
internal object AccessTokenLiveDataFactory : () -> s_2<String?> {
    override fun invoke() = s_2<String?>()
}
