/*
 * Creates an empty String MutableLiveData, the lazy initializer for
 * MagazineSheetWebViewClient.liveData.
 */
package webui

import androidx.lifecycle.MutableLiveData

internal object MagazineLiveDataFactory : () -> MutableLiveData<String> {
    override fun invoke() = MutableLiveData<String>()
}
