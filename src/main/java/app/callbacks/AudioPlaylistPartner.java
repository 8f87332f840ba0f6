/*
 * Declares calls for requesting play state, preparing state and position, for starting, pausing
 * and stopping playback, for playing an AudioRequest, and for stopping one audio by its id.
 */
package app.callbacks;

import app.audio.AudioRequest;

public interface AudioPlaylistPartner {
    void requestAudioPlayState();
    void start();
    void pause();
    void requestStop();
    void requestPreparingState();
    void requestPlay(AudioRequest request);
    void requestPosition();
    void stopAudio(String audioId);
    // the playlist is synchronised with the server
    void onSyncRequested();
}
