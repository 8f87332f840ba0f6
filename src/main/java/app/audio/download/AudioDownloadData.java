/*
 * Immutable, serializable record of one audio item's download: its id, a DownloadState and an
 * integer progress. A null id or state is rejected at construction, and progress is stored as
 * given with no range check.
 */
package app.audio.download;

import java.io.Serializable;

import de.tordevo.android.app.spon.audio.database.DownloadState;
import kotlin.jvm.internal.Intrinsics;

public final class AudioDownloadData implements Serializable {
    private final String audioId;
    private final DownloadState downloadState;
    private final int progress;

    public AudioDownloadData(String audioId, DownloadState downloadState, int progress) {
        Intrinsics.checkNotNullParameter(audioId, "audioId");
        Intrinsics.checkNotNullParameter(downloadState, "downloadState");
        this.audioId = audioId;
        this.downloadState = downloadState;
        this.progress = progress;
    }

    public final String getAudioId() {
        return this.audioId;
    }

    public final DownloadState getDownloadState() {
        return this.downloadState;
    }

    public final int getProgress() {
        return this.progress;
    }
}
