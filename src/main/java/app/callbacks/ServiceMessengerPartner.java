/*
 * Links the audio-service messaging code to its client. It covers binding (a Messenger, a bound
 * flag, register and unbind calls), incoming play, preparing, position, client-data and play-speed
 * updates, and shutdown, disconnection and a floating-icon refresh.
 */
package app.callbacks;

import android.os.Messenger;

import app.audio.PlaySpeed;
import app.playlist.AudioClientData;
import app.playlist.AudioIsPreparingState;
import app.playlist.AudioPlayState;
import app.playlist.AudioPositionData;

public interface ServiceMessengerPartner {
    void onServiceShutdown();
    void onServiceDisconnected();
    void registerClient();
    void unbindAudioService();
    void onPlayStateChanged(AudioPlayState state);
    void requestPlayState();
    void onClientData(AudioClientData clientData);
    void refreshFloatingIcon();
    void onPreparingStateChanged(AudioIsPreparingState preparingState);
    void setServiceMessenger(Messenger messenger);
    void onPositionChanged(AudioPositionData state);
    void setServiceBound(boolean bound);
    void onPlaySpeedReceived(PlaySpeed speed);
}
