package de.tordevo.android.app.spon.audio.database;

/**
 * List of download states for audio
 *
 */
public enum DownloadState {
    NOT_DOWNLOADED,
    IN_PROGRESS,
    ERROR,
    FINISHED
}
