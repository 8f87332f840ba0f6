/*
 * Reports the device's network state through ConnectivityManager after checking the
 * ACCESS_NETWORK_STATE permission, logging the missing permission once through Logger. The two
 * queries answer differently without it: getConnectionType returns UNKNOWN, while isConnected
 * assumes a connection. ConnectionType maps the platform's integer network type to shared
 * instances.
 */
package app.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

abstract class NetworkUtils {

    /*
       Returns the connection type for the network type reported by the ConnectivityManager,
       UNKNOWN without the network state permission and NONE without an active connection.
    */
    static final ConnectionType getConnectionType(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        ConnectionType result;

        String permissionName = "android.permission.ACCESS_NETWORK_STATE";
        int permission = packageManager.checkPermission(permissionName, appContext.getPackageName());
        if(permission == -1/*PackageManager.PERMISSION_DENIED*/) {
            Logger.logPermissionNeeded(permissionName, "retrieve the type of the current connection.");

            result = ConnectionType.UNKNOWN;
        } else {
            // "connectivity" is the system service name for ConnectivityManager.
            // getActiveNetworkInfo returns null when no network is active, and that counts as NONE
            // just like a network that is present but not connected.
            ConnectivityManager systemService = (ConnectivityManager) appContext.getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();

            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                result = ConnectionType.NONE;
            } else {
                // Only a connected network's platform type reaches fromType, so the result is
                // never NONE for a real network unless its type is -1.
                result = ConnectionType.fromType(activeNetworkInfo.getType());
            }
        }

        return result;
    }

    /* Checks if a network connection is present.
     */
    static final boolean isConnected(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        boolean result;

        String permissionName = "android.permission.ACCESS_NETWORK_STATE";
        int permission = packageManager.checkPermission(permissionName, appContext.getPackageName());
        if(permission == -1 /*PackageManager.PERMISSION_DENIED*/) {
            Logger.logPermissionNeeded(permissionName, "retrieve the connectivity of the active connection.");

            // Without the permission the state cannot be read, so true is returned and callers go
            // ahead as if online.
            result = true;
        } else {
            ConnectivityManager systemService = (ConnectivityManager) appContext.getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
            result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return result;
    }

    // other network types are created on demand and cached by their type value
    static final class ConnectionType {
        /**
         * Integer.MIN_VALUE marks a type that could not be determined.
         */
        static ConnectionType UNKNOWN = new ConnectionType(-2147483648);

        static ConnectionType NONE = new ConnectionType(0);

        static ConnectionType OFFLINE = new ConnectionType(1);

        static ConnectionType ONLINE = new ConnectionType(2);

        private final int value;

        private static final SparseArray cache = new SparseArray();

        private ConnectionType(int i) {
            this.value = i;
        }

        /**
         * The fixed instances carry shifted values: type -1 gives NONE (value 0), 0 gives OFFLINE
         * (value 1) and 1 gives ONLINE (value 2). Any other type keeps its own number, so type 9
         * gives an instance whose getValue is 9.
         */
        static ConnectionType fromType(int i) {
            if (i == -1) return NONE;
            if (i == -2147483648) return UNKNOWN;
            if (i == 0) return OFFLINE;
            if (i == 1) return ONLINE;

            // Other types get one instance per number, created on first use and returned on later
            // calls, so repeated lookups of the same type yield the same object.
            ConnectionType cachedConnectionType = (ConnectionType) cache.get(i);
            if (cachedConnectionType == null) {
                cachedConnectionType = new ConnectionType(i);
                cache.put(i, cachedConnectionType);
            }

            return cachedConnectionType;
        }

        public int getValue() {
            return this.value;
        }

    }
}
