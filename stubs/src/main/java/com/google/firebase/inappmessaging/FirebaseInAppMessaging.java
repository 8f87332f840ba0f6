/*
 * Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging, served by no
 * registry). The app's one call triggers a campaign event; with no campaign server behind it the
 * stand-in only logs the event, so nothing is shown.
 */
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {

    private static final String TAG = "FirebaseInAppMessaging";

    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
        Log.d(TAG, "event " + eventName + " triggered; no campaign in the stand-in");
    }
}
