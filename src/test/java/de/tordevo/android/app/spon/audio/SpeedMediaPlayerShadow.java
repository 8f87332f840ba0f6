/*
 * Test-only shadow: Robolectric's ShadowMediaPlayer leaves MediaPlayer.getPlaybackParams() to the framework's
 * native method, which answers null there; on a device it returns the player's current parameters. This keeps
 * the parameters last set, as the device's player does, so the service's speed change runs as on a device.
 */
package de.tordevo.android.app.spon.audio;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class SpeedMediaPlayerShadow extends ShadowMediaPlayer {
    private PlaybackParams playbackParams = new PlaybackParams().allowDefaults();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }
}
