/*
 * Builds per-process storage keys for session data and settings by embedding the Base64 of the
 * current process name. The encoding is computed once, when the class loads, so processes with
 * different names read and write different keys. Flags 10 combine URL_SAFE and NO_WRAP, which
 * keeps the encoded name on one line without '+' or '/'.
 */
package app.session;

import android.util.Base64;

import kotlin.text.StringsKt;

/**
 * Keys for storing the session data and settings, derived from the process name.
 */
public final class SessionKeys {
    public static final SessionKeys INSTANCE = new SessionKeys();

    /**
     * Base64 of the process name, used as part of the keys.
     */
    private static final String processHash = Base64.encodeToString(
            StringsKt.encodeToByteArray(ProcessHelper.INSTANCE.getProcessName()), 10);

    /**
     * Key for the session data; includes the Base64 of the process name.
     */
    private static final String sessionDataKey = "firebase_session_" + processHash + "_data";

    /**
     * Key for the session settings; includes the Base64 of the process name.
     */
    private static final String sessionSettingsKey = "firebase_session_" + processHash + "_settings";

    private SessionKeys() {}

    public final String getSessionDataKey() {
        return sessionDataKey;
    }

    public final String getSessionSettingsKey() {
        return sessionSettingsKey;
    }
}
