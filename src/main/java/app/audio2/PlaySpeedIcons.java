/*
 * Picks the large podcast speed icon for each PlaySpeed value, with a null speed falling back to
 * the DEFAULT icon.
 */
package app.audio2;

import de.android.elffreunde.R;

import app.audio.PlaySpeed;

import kotlin.NoWhenBranchMatchedException;

/**
 * Maps a PlaySpeed value to its corresponding drawable icon.
 */
public final class PlaySpeedIcons {
    public static final PlaySpeedIcons INSTANCE = new PlaySpeedIcons();

    private PlaySpeedIcons() { }

    /**
     * Returns the drawable resource ID for the given playback speed.
     * Returns {@code podcast_large_speed_10} when {@code speed} is null.
     */
    public static int iconForSpeed(PlaySpeed speed) {
        // Null is treated like DEFAULT, so callers without a speed still get an icon.
        if (speed == null) return R.drawable.podcast_large_speed_10;
        switch (speed) {
            case VERY_SLOW:          return R.drawable.podcast_large_speed_08;
            case SLOW:               return R.drawable.podcast_large_speed_09;
            case DEFAULT:            return R.drawable.podcast_large_speed_10;
            case FAST:               return R.drawable.podcast_large_speed_11;
            case VERY_FAST:          return R.drawable.podcast_large_speed_12;
            case SUPER_FAST:         return R.drawable.podcast_large_speed_15;
            case FASTEST:            return R.drawable.podcast_large_speed_17;
            case FASTEST_PLUS:       return R.drawable.podcast_large_speed_20;
            case FASTEST_PLUS_PLUS:  return R.drawable.podcast_large_speed_25;
            // Reached only by a PlaySpeed constant not listed above; such a value throws instead
            // of returning an icon, so every new constant needs its own case here.
            default:                 throw new NoWhenBranchMatchedException();
        }
    }
}
