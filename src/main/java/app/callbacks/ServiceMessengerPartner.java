package app.callbacks;

import android.os.Messenger;

import app.audio.PlaySpeed;
import app.playlist.AudioClientData;
import app.playlist.AudioIsPreparingState;
import app.playlist.AudioPlayState;
import app.playlist.AudioPositionData;

public interface ServiceMessengerPartner {
    void onCreate();
    void onEnable();
    void onFlush();
    void onFlushAll();
    void onAttachTitle(AudioPlayState state);
    void onVisible();
    void onAttachService(AudioClientData clientData);
    void onJoin();
    void onConfigure(AudioIsPreparingState preparingState);
    void onMessenger(Messenger messenger);
    void onReset(AudioPositionData state);
    void setEnabled(boolean enabled);
    void onTransfer(PlaySpeed speed);
}
