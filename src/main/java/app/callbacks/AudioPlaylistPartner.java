package app.callbacks;

import app.audio.AudioRequest;

public interface AudioPlaylistPartner {
    void onLoad();
    void onShow();
    void onHide();
    void onClose();
    void onRetry();
    void onBind(AudioRequest request);
    void onDismiss();
    void onMessage(String text);
}
