package app.ui.media

import android.media.AudioManager
import android.os.Bundle
import base.BaseActivity

/** Base of the screens that play audio: the volume keys set the media volume. */
abstract class MediaBaseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        volumeControlStream = AudioManager.STREAM_MUSIC
    }
}
