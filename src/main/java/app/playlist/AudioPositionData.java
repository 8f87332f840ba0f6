/*
 * Serializable audio id and integer position (seconds) pair. It starts at an empty id and position 0, and setAudioId
 * checks its argument with Intrinsics.checkNotNullParameter.
 */
package app.playlist;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPositionData implements Serializable {
    private String audioId = "";
    private int position;

    public final String getAudioId() {
        return this.audioId;
    }

    public final void setAudioId(String audioId) {
        Intrinsics.checkNotNullParameter(audioId, "<set-?>");
        this.audioId = audioId;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }
}
