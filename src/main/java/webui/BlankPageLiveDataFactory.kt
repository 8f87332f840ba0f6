/*
 * Creates an empty Boolean MutableLiveData, the lazy initializer for blankPageLiveData.
 */
package webui

import androidx.lifecycle.MutableLiveData

internal object BlankPageLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke() = MutableLiveData<Boolean>()
}
