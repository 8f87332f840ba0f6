/*
 * Routes library log output to the Android log, but only while BaseSession.isDebug() is true.
 * Info, warn and error lines are also kept in an in-memory history with a timestamp and sent out
 * as a "log_update" intent, while debug and verbose lines reach the system log only. Permission
 * warnings are deduplicated by their full text.
 */
package app.tracking;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class Logger {
    /**
     * Must be set through setContext before the first info, warn or error in debug mode, because
     * addToHistory passes it on with every intent.
     */
    private static Context appContext;
    /**
     * Holds each full formatted message, so a given permission and reason pair is warned about at
     * most once per process.
     */
    private static Set loggedPermissions = new HashSet();

    /**
     * The copy-on-write list lets any thread append while others iterate a stable snapshot.
     */
    private static List logHistory = new CopyOnWriteArrayList();

    static void setContext(Context context) {
        appContext = context;
    }

    static void debug(String message) {
        debugTagged("DaltaLix", message);
    }

    static void debugTagged(String tag, String message) {
        if(BaseSession.isDebug()) {
            Log.d(tag, message);
        }
    }

    static void logEvent(SessionType sessionType, EventPayload eventPayload) {
        String message = String.format("<%s> Event logged: %s", sessionType.value, eventPayload);

        info(message);
    }

    static void logReceiverState(LifecycleCallbacks receiver, boolean registered) {
        if(registered) {
            DebugLog.logInfo(String.format("BroadcastReceiver (%s) has been registered.", receiver.getClass().getSimpleName()));
        } else {
            DebugLog.logInfo(String.format("BroadcastReceiver (%s) has been unregistered.", receiver.getClass().getSimpleName()));
        }
    }

    static void error(String message) {
        errorTagged("DaltaLix", message);
    }

    static void errorTagged(String tag, String message) {
        if(BaseSession.isDebug()) {
            Log.e(tag, message);

            addToHistory(message);
        }
    }

    static void logEventDisabled(SessionType sessionType, EventPayload eventPayload) {
        String sourceId = eventPayload.getSourceId();
        String sourceType = eventPayload.getSourceType();

        String s = String.format("<%s> Event \"%s.%s\" not logged because it is disabled.", sessionType.value, sourceId, sourceType);
        info(s);
    }

    static void info(String message) {
        infoTagged("DaltaLix", message);
    }

    static void infoTagged(String tag, String message) {
        if(BaseSession.isDebug()) {
            Log.i(tag, message);

            addToHistory(message);
        }
    }

    private static void addToHistory(String message) {
        String timestamp = DateFormatter.format(new Date());
        // If the date formatter yields null or an empty string, raw milliseconds are used so every
        // entry still carries a time.
        if (TextUtils.isEmpty(timestamp)) {
            timestamp = "FallbackMillis: " + System.currentTimeMillis();
        }

        // The history entry ends with a newline and a space, while the intent's "message" extra
        // carries the same text without them.
        logHistory.add(timestamp + " " + message + "\n ");

        Intent intent = new Intent("log_update");
        intent.putExtra("message", timestamp + " " + message);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    static void logPermissionNeeded(String permission, String why) {
        String format = String.format("Permission '%s' is needed to %s", permission, why);

        // The text is recorded even when debug output is off. In that case warn prints nothing,
        // and later calls with the same text stay silent.
        if (!loggedPermissions.contains(format)) {
            loggedPermissions.add(format);
            warn(format);
        }
    }

    static void verbose(String message) {
        verboseTagged("DaltaLix", message);
    }

    static void verboseTagged(String tag, String message) {
        if(BaseSession.isDebug()) {
            Log.v(tag, message);
        }
    }

    static void warn(String message) {
        warnTagged("DaltaLix", message);
    }

    static void warnTagged(String tag, String message) {
        if(BaseSession.isDebug()) {
            Log.w(tag, message);

            addToHistory(message);
        }
    }

}
