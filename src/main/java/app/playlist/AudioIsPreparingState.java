/*
 * Serializable pair of a preparing flag and a text label, read and written through plain
 * accessors. The label starts as an empty string and the flag as false.
 */
package app.playlist;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class AudioIsPreparingState implements Serializable {
    private boolean preparing;
    private String label = "";

    public final boolean isPreparing() {
        return preparing;
    }

    public final void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        // Each value passes through o_2.f with the placeholder name before it is stored.
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }
}
