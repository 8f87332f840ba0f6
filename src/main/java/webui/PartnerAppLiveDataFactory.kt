package webui

import androidx.lifecycle.MutableLiveData

/**
 * Lazy initializer for the partner app signal raised from Outbrain pages.
 */
internal object PartnerAppLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke() = MutableLiveData<Boolean>()
}
