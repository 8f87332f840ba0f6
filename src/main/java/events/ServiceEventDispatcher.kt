package events

import android.util.Log

/** Where the audio service reports its events (the cover being ready); nothing in the app listens to them besides the log. */
object ServiceEventDispatcher {
    @JvmStatic
    fun dispatch() {
        Log.d("logging_audio", "service event: cover ready")
    }
}
