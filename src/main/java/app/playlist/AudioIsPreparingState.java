/*
 * Serializable pair of a preparing flag and the id of the audio being prepared, read and written through plain
 * accessors. The id starts as an empty string and the flag as false.
 */
package app.playlist;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class AudioIsPreparingState implements Serializable {
    private boolean preparing;
    private String audioId = "";

    public final boolean isPreparing() {
        return preparing;
    }

    public final void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public final String getAudioId() {
        return audioId;
    }

    public final void setAudioId(String audioId) {
        // Each value passes through Intrinsics.checkNotNullParameter with the placeholder name before it is stored.
        Intrinsics.checkNotNullParameter(audioId, "<set-?>");
        this.audioId = audioId;
    }
}
