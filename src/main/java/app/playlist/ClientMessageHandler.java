/*
 * Receives replies from the audio service on a Handler's thread and turns each message code into
 * one callback on a ServiceMessengerPartner. Codes 201 to 207 are handled. Payload objects are
 * taken from the message's data bundle under fixed keys, except the speed for 205, which comes
 * from arg1. The partner is held only weakly, so a message that arrives after the partner is gone
 * is dropped without any callback.
 */
package app.playlist;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.audio.PlaySpeed;
import app.callbacks.ServiceMessengerPartner;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class ClientMessageHandler extends Handler {
    /**
     * Weak so that this handler, which may outlive its partner while messages are queued, does not
     * keep the partner alive.
     */
    private java.lang.ref.WeakReference partnerRef;

    public ClientMessageHandler(ServiceMessengerPartner partner) {
        this.partnerRef = new WeakReference(partner);
    }

    /**
     * Bundle.get yields null when the key is absent, so a reply without the payload reaches the
     * partner as null. A NullPointerException raised during the lookup is also turned into null.
     */
    private final AudioClientData readClientData(Message message) {
        AudioClientData result = null;
        try {
             result = (AudioClientData)message.getData().get("audioClientData");
        } catch (NullPointerException ignore) {}
        return result;
    }

    /**
     * Same lookup as readClientData, but under the key audioPositionData. A missing value gives
     * null.
     */
    private final AudioPositionData readPositionData(Message message) {
        AudioPositionData result = null;
        try {
            result = (AudioPositionData)message.getData().get("audioPositionData");
        } catch (NullPointerException ignore) {}
        return result;
    }

    /**
     * Returns null when the reply carries no play state. Code 204 checks for this before it calls
     * the partner.
     */
    private final AudioPlayState readPlayState(Message message) {
        AudioPlayState result = null;
        try {
            result = (AudioPlayState)message.getData().get("audioPlayState");
        } catch (NullPointerException ignore) {}
        return result;
    }

    /**
     * Looks up the preparing flag and label under audioIsPreparingState, giving null when the key
     * is absent.
     */
    private final AudioIsPreparingState readPreparingState(Message message) {
        AudioIsPreparingState result = null;
        try {
            result = (AudioIsPreparingState)message.getData().get("audioIsPreparingState");
        } catch (NullPointerException ignore) {}
        return result;
    }


    /**
     * The speed travels as the int arg1 rather than in the bundle, and
     * PlaySpeed.Companion.fromValue maps that int back to a speed.
     */
    private final PlaySpeed readPlaySpeed(Message message) {
        return PlaySpeed.Companion.fromValue(message.arg1);
    }

    /**
     * Each handled case first checks that the weak partner is still present. When it is, the case
     * makes one callback and returns. When it is gone, the case breaks out of the switch, and the
     * message is neither handled nor passed to super. Only codes outside 201 to 207 reach the
     * default Handler behaviour.
     */
    public void handleMessage(Message msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");


        Log.d("logging_audio", "ReplyToHandler:: handleMessage from audio service: what == "+String.valueOf(msg.what));
        switch(msg.what) {
            case 202:
                WeakReference ref = this.partnerRef;
                Intrinsics.checkNotNull(ref);
                if (ref.get() != null) {
                    ref = this.partnerRef;
                    Intrinsics.checkNotNull(ref);
                    Object partner = ref.get();
                    Intrinsics.checkNotNull(partner);
                    ((ServiceMessengerPartner)partner).onClientData(this.readClientData(msg));
                    return;
                }
                break;
            case 203:
                ref = this.partnerRef;
                Intrinsics.checkNotNull(ref);
                if (ref.get() != null) {

                    ref = this.partnerRef;
                    Intrinsics.checkNotNull(ref);
                    Object partner = ref.get();
                    Intrinsics.checkNotNull(partner);
                    ((ServiceMessengerPartner)partner).onPositionChanged(this.readPositionData(msg));
                    return;
                }
                break;

            case 204:
                ref = this.partnerRef;
                Intrinsics.checkNotNull(ref);
                if (ref.get() != null) {
                    // Unlike the other cases, a missing payload here skips the callback entirely
                    // instead of passing null.
                    AudioPlayState audioPlayState = this.readPlayState(msg);
                    if(audioPlayState != null) {
                        ref = this.partnerRef;
                        Intrinsics.checkNotNull(ref);
                        Object partner = ref.get();
                        Intrinsics.checkNotNull(partner);
                        ((ServiceMessengerPartner) partner).onPlayStateChanged(audioPlayState);
                        return;
                    }
                    return;
                }
                break;
            case 205:
                ref = this.partnerRef;
                Intrinsics.checkNotNull(ref);
                if (ref.get() != null) {
                    ref = this.partnerRef;
                    Intrinsics.checkNotNull(ref);
                    Object partner = ref.get();
                    Intrinsics.checkNotNull(partner);
                    ((ServiceMessengerPartner)partner).onPlaySpeedReceived(this.readPlaySpeed(msg));
                    return;
                }

                break;
            case 206:
                ref = this.partnerRef;
                Intrinsics.checkNotNull(ref);
                if (ref.get() != null) {
                    ref = this.partnerRef;
                    Intrinsics.checkNotNull(ref);
                    Object partner = ref.get();
                    Intrinsics.checkNotNull(partner);
                    ((ServiceMessengerPartner)partner).refreshFloatingIcon();
                    return;
                }

                break;
            case 201:
                ref = this.partnerRef;
                Intrinsics.checkNotNull(ref);
                if (ref.get() != null) {
                    ref = this.partnerRef;
                    Intrinsics.checkNotNull(ref);
                    Object partner = ref.get();
                    Intrinsics.checkNotNull(partner);
                    ((ServiceMessengerPartner)partner).onServiceShutdown();
                    return;
                }
                break;
           case 207:
                ref = this.partnerRef;
                Intrinsics.checkNotNull(ref);
                if (ref.get() != null) {
                    ref = this.partnerRef;
                    Intrinsics.checkNotNull(ref);
                    Object partner = ref.get();
                    Intrinsics.checkNotNull(partner);
                    ((ServiceMessengerPartner)partner).onPreparingStateChanged(this.readPreparingState(msg));
                    return;
                }
                break;
            default:
                super.handleMessage(msg);

        }

    }
}
