/*
 * Receives Firebase Cloud Messaging messages, flattens their data into a string map and turns
 * those flagged isFCM into a PushNotification. When push is enabled or the test subscription is
 * on, and the notification passes PushFilter, it adds a bottom navigation badge for the matching
 * magazine, refreshes the visible bottom bar and stores the notification. New device tokens go to
 * PushTagManager.
 */
package de.tordevo.android.app.spon.push.fcm

import android.app.Activity
import android.net.Uri
import android.util.Log
import app.preferences.AppPreferences
import app.util.BottomMenuKeys
import app.util.UrlUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.tordevo.android.app.spon.application.MainApplication
import interfaces.BottomBarOwner
import app.util2.FeatureFlags
import app.util2.StringUtils
import org.json.JSONException
import org.json.JSONObject
import push.preferences.PushNotification
import notifications.PushNotificationStore
import filter.PushFilter

class PushNotificationService : FirebaseMessagingService() {

    /**
     * Without a "data" key the map is returned unchanged. Otherwise only the JSON string under
     * "data" is used, so {"data": "{\"isFCM\":\"true\",\"title\":\"Hi\"}"} gives isFCM -> true and
     * title -> Hi, and all other top-level keys are dropped. On malformed JSON the entries read
     * before the error are returned.
     */
    private fun parseDataPayload(remoteMessage: RemoteMessage): Map<String, String> {
        val data = remoteMessage.data
        if (!data.containsKey("data")) {
            return data
        }

        val result = HashMap<String, String>()
        val dataPayload = data["data"] ?: return result
        try {
            // Trims every character up to and including space from both ends before parsing.
            val jsonObject = JSONObject(dataPayload.trim { it <= ' ' })
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getString turns number and boolean values into their text form.
                val value = jsonObject.getString(key)
                result[key] = value
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val from = remoteMessage.from
        Log.d(TAG_LOGGING, "onMessageReceived from: ${from ?: "unknown"}")

        val data = parseDataPayload(remoteMessage)

        for (key in data.keys) {
            Log.d(TAG_LOGGING, "$key -> ${data[key]}")
        }

        // toBoolean is true only for "true", ignoring case, so a missing or other value means the
        // message is ignored.
        val isFCM = data["isFCM"]?.toBoolean() ?: false

        if (isFCM) {
            val title = data["title"]
            val description = data["body"]
            val url = data["url"]
            val largeImageUrl = data["largeImageUrl"]
            val smallImageUrl = data["smallImageUrl"]
            val subscription = data["subscription"]
            val soundAllowed = data["sound"]

            Log.d(TAG_LOGGING, "Data: Title: $title")
            Log.d(TAG_LOGGING, "Data: Description: $description")
            Log.d(TAG_LOGGING, "Data: url: $url")
            Log.d(TAG_LOGGING, "Data: Large image url: $largeImageUrl")
            Log.d(TAG_LOGGING, "Data: Small image url: $smallImageUrl")
            Log.d(TAG_LOGGING, "Data: Subscription: $subscription")

            // The message is dropped only when all three of title, body and url are absent.
            if (null == title && null == description && null == url) {
                return
            }

            val pushNotification = PushNotification()
            pushNotification.title = title
            pushNotification.description = description
            pushNotification.url = UrlUtils.toAbsoluteUrl(Uri.decode(url))
            pushNotification.largeImage = UrlUtils.toAbsoluteUrl(Uri.decode(largeImageUrl))
            pushNotification.smallImage = UrlUtils.toAbsoluteUrl(Uri.decode(smallImageUrl))
            pushNotification.subscription = subscription

            // Sound is set only below API 26, and any non-empty "sound" value turns it on.
            if (FeatureFlags.isBeforeApi26()) {
                pushNotification.isSound = !StringUtils.isNullOrEmpty(soundAllowed)
            }

            val isFiltered = PushFilter.isFiltered(pushNotification)

            // Either preference is enough, but a notification caught by the filter is never badged
            // or stored.
            if ((AppPreferences.isC2dmEnabled() ||
                        AppPreferences.isSubscribeEthinkingTest()) &&
                !isFiltered
            ) {
                // If the subscription maps to no magazine key, no badge is added, but the
                // notification is still stored with that empty key.
                val mainPageKey = BottomMenuKeys.getMagazineKeyForIssue(subscription)
                val finalMainPageKey: String? = mainPageKey

                if (!StringUtils.isNullOrEmpty(finalMainPageKey)) {
                    AppPreferences.addBottomNavigationBadge(finalMainPageKey)

                    val currentActivity = MainApplication.getInstance().currentActivity
                    if (null != currentActivity
                        && !currentActivity.isFinishing
                        && currentActivity is BottomBarOwner
                    ) {
                        // This callback runs off the main thread, so the badge refresh is posted
                        // to the activity's UI thread.
                        currentActivity.runOnUiThread { refreshBottomBar(currentActivity) }
                    }
                }

                PushNotificationStore.add(pushNotification, finalMainPageKey)
            }
        }
    }

    override fun onNewToken(fcmDeviceToken: String) {
        super.onNewToken(fcmDeviceToken)
        Log.d(TAG_LOGGING, "onNewToken")

        // A full tag sync happens only when the initial default registration does not run, that
        // is, when it returns false.
        if (!PushTagManager.registerInitialDefaultTagsIfPending(fcmDeviceToken)) {
            PushTagManager.syncPushTagsForDeviceToken(fcmDeviceToken)
        }
    }

    companion object {
        private const val TAG_LOGGING = "FCM_LOGGING"

        /**
         * The cast holds because the only caller first checks that the activity is a
         * BottomBarOwner.
         */
        private fun refreshBottomBar(currentActivity: Activity) {
            (currentActivity as BottomBarOwner).refreshBadges()
        }
    }
}
