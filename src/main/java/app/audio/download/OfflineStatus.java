/*
 * Immutable pair of whether an audio is available offline and its size in kilobytes, with no check
 * tying the two values together.
 */
package app.audio.download;

public final class OfflineStatus {
    private final boolean available;
    private final int sizeKb;

    public OfflineStatus(boolean available, int sizeKb) {
        this.available = available;
        this.sizeKb = sizeKb;
    }

    public final int getSizeKb() {
        return this.sizeKb;
    }

    public final boolean isAvailable() {
        return this.available;
    }
}
