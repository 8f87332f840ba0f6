package filter

import app.push.PushNotificationDuplicatePreventer
import push.preferences.PushNotification

/**
 * Decides whether an incoming push notification is dropped: a repeat of the previous one is.
 */
object PushFilter {

    fun isFiltered(pushNotification: PushNotification): Boolean =
        PushNotificationDuplicatePreventer.instance.isDuplicate(pushNotification)
}
