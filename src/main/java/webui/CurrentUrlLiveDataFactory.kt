/*
 * Creates an empty String MutableLiveData, the lazy initializer for currentUrlLiveData.
 */
package webui

import androidx.lifecycle.MutableLiveData

internal object CurrentUrlLiveDataFactory : () -> MutableLiveData<String> {
    override fun invoke() = MutableLiveData<String>()
}
