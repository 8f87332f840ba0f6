/*
 * Creates an empty Boolean MutableLiveData, the lazy initializer for canGoBackLiveData.
 */
package webui

import androidx.lifecycle.MutableLiveData

internal object CanGoBackLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke() = MutableLiveData<Boolean>()
}
