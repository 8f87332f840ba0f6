/*
 * Lazily created singleton session whose type is fixed to SZM. Each public entry point passes
 * through BaseSession.initialize with this type. startSession sends with no page or offer
 * identifier, sendEvent adds them, and quickSend is false unless sendEventWithFlag is called
 * directly.
 */
package app.tracking;

import android.content.Context;

class SzmTracker extends BaseSession {
    private static SzmTracker instance;
    private final SessionType sessionType = SessionType.SZM;

    static BaseSession getInstance() {
        if (instance == null) {
            instance = new SzmTracker();
        }

        return instance;
    }

    @Override
    protected SessionType getSessionType() {
        return this.sessionType;
    }

    @Override
    public void startSession(Context context, String clientId, boolean debug, MessageKind kind) {
        this.sendEvent(context, clientId, null, null, debug, kind);
    }

    public void sendEvent(Context context, String clientId, String pageIdentifier, String offerIdentifier, boolean debug, MessageKind kind) {
        this.sendEventWithFlag(context, clientId, pageIdentifier, offerIdentifier, debug, false, kind);
    }

    public void sendEventWithFlag(Context context, String clientId, String pageIdentifier, String offerIdentifier, boolean debug, boolean quickSend, MessageKind kind) {
        this.initialize(context, this.sessionType, clientId, pageIdentifier, offerIdentifier, debug, quickSend, kind);
    }
}
