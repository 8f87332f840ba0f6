package webui

import androidx.lifecycle.MutableLiveData

/**
 * Lazy initializer for URLs handed to the other WebView.
 */
internal object OtherWebViewLiveDataFactory : () -> MutableLiveData<String> {
    override fun invoke() = MutableLiveData<String>()
}
