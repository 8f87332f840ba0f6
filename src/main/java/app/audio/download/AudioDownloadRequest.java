/*
 * Immutable pair of an audio id and the URL to fetch it from. The constructor rejects null for
 * either, but neither is checked for being empty or well-formed.
 */
package app.audio.download;

import kotlin.jvm.internal.Intrinsics;

public final class AudioDownloadRequest {
    private final String audioId;
    private final String downloadUrl;

    public AudioDownloadRequest(String audioId, String downloadUrl) {
        Intrinsics.checkNotNullParameter(audioId, "audioId");
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        this.audioId = audioId;
        this.downloadUrl = downloadUrl;
    }

    public final String getAudioId() {
        return this.audioId;
    }

    public final String getDownloadUrl() {
        return this.downloadUrl;
    }
}
