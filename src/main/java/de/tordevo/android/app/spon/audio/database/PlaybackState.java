package de.tordevo.android.app.spon.audio.database;

/**
 * List of playback progress states
 */
public enum PlaybackState {
    UNPLAYED,
    IN_PROGRESS,
    COMPLETED
}
