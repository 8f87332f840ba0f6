package webui

import androidx.lifecycle.MutableLiveData

/**
 * Lazy initializer for the page loaded signal, raised at full progress.
 */
internal object PageLoadedLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke() = MutableLiveData<Boolean>()
}
