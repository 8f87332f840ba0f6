/*
 * Passes each audio request that a web view instance emits to the hosting activity. The host must
 * implement WebViewHost, or the cast throws ClassCastException.
 */
package webui

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import app.audio.AudioRequest

import app.callbacks.WebViewHost

// AudioRequest
internal class AudioRequestObserver(
    private val instance: WebViewInstance,
    private val host: AppCompatActivity
) : (AudioRequest) -> Unit {
    override fun invoke(request: AudioRequest) {
        Log.d("MultiWebViewController", "new audioRequest observed from $instance: $request")
        (host as WebViewHost).handleAudioRequest(request)
    }
}
