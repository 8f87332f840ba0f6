/*
 * Suppresses a push notification that repeats the previous one by comparing its hashCode with the
 * single hash kept in AppPreferences. Only the most recent hash is remembered, so the sequence A,
 * B, A does not flag the second A.
 */
package app.push;

import android.util.Log;

import push.preferences.PushNotification;

import app.preferences.AppPreferences;

public final class PushNotificationDuplicatePreventer {

    public static final PushNotificationDuplicatePreventer instance = new PushNotificationDuplicatePreventer();

    private PushNotificationDuplicatePreventer() {
    }

    /**
     * A null notification gives false and leaves the stored hash alone. A new hash replaces the
     * stored one before false is returned.
     */
    public final boolean isDuplicate(PushNotification pushNotification) {
        if (pushNotification != null) {
            int hashCode = pushNotification.hashCode();

            int c2dmHash = AppPreferences.getC2dmHash();

            Log.d("PushNotifDupliPreventer", "has from incoming push notification: " + hashCode + " | hash stored in SharedPref : " + c2dmHash);

            if (hashCode == c2dmHash) {
                return true;
            }
            AppPreferences.setC2dmHash(hashCode);
        }

        return false;
    }
}
