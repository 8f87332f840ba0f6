/*
 * Creates an empty nullable-String MutableLiveData, the lazy initializer for accessTokenLiveData.
 */
package webui

import androidx.lifecycle.MutableLiveData

internal object AccessTokenLiveDataFactory : () -> MutableLiveData<String?> {
    override fun invoke() = MutableLiveData<String?>()
}
