/*
 * Serializable snapshot of one item's playback: its audio id, whether it plays (1) or not (0) and a PlaybackState.
 * A fresh instance holds an empty id, 0 and UNPLAYED. Every field has a plain getter and
 * setter, and the setters for the object fields pass their argument through Intrinsics.checkNotNullParameter first.
 */
package app.playlist;

import java.io.Serializable;

import de.tordevo.android.app.spon.audio.database.PlaybackState;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPlayState implements Serializable {
    private String audioId = "";
    private int playingState;
    private PlaybackState playbackState;

    public AudioPlayState() {
        // The state is set here rather than at the field so a new snapshot never starts with a
        // null state.
        this.playbackState = PlaybackState.UNPLAYED;
    }

    public final String getAudioId() {
        return this.audioId;
    }

    public final void setAudioId(String audioId) {
        Intrinsics.checkNotNullParameter(audioId, "<set-?>");
        this.audioId = audioId;
    }

    public final int getPlayingState() {
        return this.playingState;
    }

    public final void setPlayingState(int playingState) {
        this.playingState = playingState;
    }

    public final PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public final void setPlaybackState(PlaybackState playbackState) {
        Intrinsics.checkNotNullParameter(playbackState, "<set-?>");
        this.playbackState = playbackState;
    }

    /** the playing state (1 playing, 0 not) under the name the floating player reads */
    public final int getState() {
        return this.playingState;
    }
}
