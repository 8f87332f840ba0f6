/*
 * Stand-in for Firebase In-App Messaging, which no reachable registry serves (stubs/ is no part of the
 * app). Only the member the app calls: the event is logged, no campaign is fetched or shown.
 */
package com.google.firebase.inappmessaging

import android.util.Log

class FirebaseInAppMessaging private constructor() {

    fun triggerEvent(eventName: String) {
        Log.d("FirebaseInAppMessaging", "event triggered: $eventName (no campaigns in this stand-in)")
    }

    companion object {
        private val instance = FirebaseInAppMessaging()

        @JvmStatic
        fun getInstance(): FirebaseInAppMessaging = instance
    }
}
