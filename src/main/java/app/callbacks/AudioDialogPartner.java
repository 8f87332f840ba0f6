/*
 * Declares eleven callbacks with no result: previous, next, pause, play, forward and rewind
 * clicks, a playlist click, a seek to an int progress, a PlaySpeed choice, and the dialog being
 * shown or closed.
 */
package app.callbacks;

import app.audio.PlaySpeed;

public interface AudioDialogPartner {
    void onPreviousClicked();
    void onNextClicked();
    void onAudioDialogClosed();
    void onAudioDialogShown();
    void onPauseClicked();
    void onPlayClicked();
    void onPlaylistClicked();
    void onSeekTo(int progress);
    void onPlaySpeedChange(PlaySpeed selectedSpeed);
    void onForwardClicked();
    void onRewindClicked();
}
