package app.bridge

import app.audio.PlaySpeed
import app.audio2.PlaySpeedIcons
import app.tracking.AudioTrackerContract

/** The speed action shows the large speed icon of the current speed. */
class PlaybackSpeedMapper : AudioTrackerContract {
    override fun getIcon(speed: PlaySpeed): Int = PlaySpeedIcons.iconForSpeed(speed)
}
