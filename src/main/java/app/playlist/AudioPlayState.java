/*
 * Serializable snapshot of one item's playback: its url, an integer position and a PlaybackState.
 * A fresh instance holds an empty url, position 0 and UNPLAYED. Every field has a plain getter and
 * setter, and the setters for the object fields pass their argument through o_2.f first.
 */
package app.playlist;

import java.io.Serializable;

import de.tordevo.android.app.spon.audio.database.PlaybackState;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPlayState implements Serializable {
    private String url = "";
    private int position;
    private PlaybackState playState;

    public AudioPlayState() {
        // The state is set here rather than at the field so a new snapshot never starts with a
        // null state.
        this.playState = PlaybackState.UNPLAYED;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final PlaybackState getPlayState() {
        return this.playState;
    }

    public final void setPlayState(PlaybackState playState) {
        Intrinsics.checkNotNullParameter(playState, "<set-?>");
        this.playState = playState;
    }
}
