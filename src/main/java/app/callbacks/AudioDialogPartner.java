package app.callbacks;

import app.audio.PlaySpeed;

public interface AudioDialogPartner {
    void onConnected();
    void onDisconnected();
    void onReset();
    void onCancel();
    void onPause();
    void onResume();
    void onError();
    void onProgress(int progress);
    void onResult(PlaySpeed selectedSpeed);
    void onStop();
    void onFinish();
}
