/*
 * Bridges Android's bound-service callbacks to a weakly held ServiceMessengerPartner. On connect,
 * the partner gets a Messenger built from the binder and is enabled, then registerClient and
 * requestPlayState are called. On disconnect, the steps run in reverse: unbindAudioService runs
 * first, the messenger is cleared to null, the partner is disabled, and onServiceDisconnected is
 * called. If the partner has already been collected, both callbacks only log.
 */
package app.playlist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import app.callbacks.ServiceMessengerPartner;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class AudioServiceConnection implements ServiceConnection {
    private java.lang.ref.WeakReference partnerRef;

    public AudioServiceConnection(ServiceMessengerPartner servicePartner) {
        Intrinsics.checkNotNullParameter(servicePartner, "servicePartner");
        this.partnerRef = new WeakReference(servicePartner);
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("logging_audio", "onServiceConnected");

        ServiceMessengerPartner partner = (ServiceMessengerPartner)this.partnerRef.get();
        if (partner != null ) {
            Log.d("logging_audio", "onServiceConnected: service partner != null");
            // The messenger is handed over before setServiceBound and registerClient, so it is already in
            // place when those calls run.
            partner.setServiceMessenger(new Messenger(binder));
            partner.setServiceBound(true);
            partner.registerClient();
            partner.requestPlayState();
        }

    }

    public void onServiceDisconnected(ComponentName name) {
        Log.d("logging_audio", "onServiceDisconnected");

        ServiceMessengerPartner partner = (ServiceMessengerPartner)this.partnerRef.get();
        if (partner != null) {
            Log.d("logging_audio", "onServiceDisconnected: service partner != null");

            // unbindAudioService runs while the old messenger is still set, and only afterwards is it
            // replaced with null.
            partner.unbindAudioService();
            partner.setServiceMessenger(null);
            partner.setServiceBound(false);
            partner.onServiceDisconnected();
        }

    }
}
