package app.tracking

import app.audio.PlaySpeed

/** Gives the audio service the icon of its playback-speed session action. */
interface AudioTrackerContract {
    fun getIcon(speed: PlaySpeed): Int
}
