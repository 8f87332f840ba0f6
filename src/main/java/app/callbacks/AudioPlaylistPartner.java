package app.callbacks;

import app.audio.AudioRequest;

public interface AudioPlaylistPartner {
    void onLoad();
    void start();
    void pause();
    void onPendingStop();
    void onRetry();
    void requestPlay(AudioRequest request);
    void onDismiss();
    void onMessage(String text);
    // the playlist is synchronised with the server
    void onSyncRequested();
}
