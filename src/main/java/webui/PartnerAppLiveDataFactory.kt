package webui

import androidx.lifecycle.s_2

/**
 * Lazy initializer for the partner app signal raised from Outbrain pages.
 */
internal object PartnerAppLiveDataFactory : () -> s_2<Boolean> {
    override fun invoke() = s_2<Boolean>()
}
