/*
 * Serializable url and integer position pair. It starts at an empty url and position 0, and setUrl
 * checks its argument with o_2.f.
 */
package app.playlist;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPositionData implements Serializable {
    private String url = "";
    private int position;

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
}
