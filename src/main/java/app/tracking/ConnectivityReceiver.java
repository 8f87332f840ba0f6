/*
 * Turns connectivity-change broadcasts into InternetConnectionEvent logs on the session for its
 * SessionType. Between broadcasts it keeps the last connected flag and network type. The first
 * broadcast only records both. Later ones log Established or Lost when the flag flips, and
 * SwitchedInterface when the type changes.
 */
package app.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

final class ConnectivityReceiver extends ReceiverBase {
    private final SessionType settings;
    private boolean firstEvent = true;
    private boolean wasConnected = false;
    private NetworkUtils.ConnectionType currentType = NetworkUtils.ConnectionType.UNKNOWN;

    public ConnectivityReceiver(SessionType settings) {
        this.settings = settings;
    }

    @Override
    String getAction() {
        return "android.net.conn.CONNECTIVITY_CHANGE";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseBundle extras = intent.getExtras();
        // Counts as connected unless the extras contain a noConnectivity key, whatever that key's
        // value; a broadcast with no extras counts as connected.
        boolean connected = extras == null || !extras.containsKey("noConnectivity");

        // The first broadcast only records the initial state
        if (this.firstEvent) {
            this.firstEvent = false;
            this.wasConnected = connected;
            this.currentType = NetworkUtils.getConnectionType(BaseSession.getSession(this.settings).session.getContext());

        } else {
            if (connected != this.wasConnected) {
                if (connected) {
                    BaseSession.getSession(this.settings).logEvent(new InternetConnectionEvent(InternetConnectionEvent.ConnectionState.Established));
                } else {
                    BaseSession.getSession(this.settings).logEvent(new InternetConnectionEvent(InternetConnectionEvent.ConnectionState.Lost));
                }

                this.wasConnected = connected;
            }

            NetworkUtils.ConnectionType networkType = NetworkUtils.getConnectionType(BaseSession.getSession(this.settings).session.getContext());
            // NONE is never stored, so going from one type to NONE and back to the same type logs
            // no switch, while moving to a different type does.
            if (networkType != this.currentType && networkType != NetworkUtils.ConnectionType.NONE) {
                BaseSession.getSession(this.settings).logEvent(new InternetConnectionEvent(InternetConnectionEvent.ConnectionState.SwitchedInterface));
                this.currentType = networkType;
            }

        }
    }
}
