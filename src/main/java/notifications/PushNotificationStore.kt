package notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.notification.NotificationChannels
import app.preferences.AppPreferences
import app.push.PushTagChecks
import app.util2.FeatureFlags
import com.bumptech.glide.Glide
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import push.preferences.PushNotification
import transition.IntentFactory
import transition.ShareTextPayload

/**
 * Builds the system notification of a received push and posts it on the channel of its
 * subscription. A tap opens the push's URL in the main screen.
 */
object PushNotificationStore {

    private const val TAG = "PushNotificationStore"

    /** Runs on the messaging service's worker thread, so the images are loaded synchronously. */
    fun add(pushNotification: PushNotification, mainPageKey: String?) {
        val context: Context = MainApplication.getInstance()
        val notificationId = pushNotification.hashCode()

        val intent = IntentFactory.createInternalIntent(ShareTextPayload(pushNotification.url), context)
        if (mainPageKey != null) {
            intent.putExtra(MainApplication.getInstance().resetBottomNavigationBadgeExtraKey, mainPageKey)
        }
        val contentIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            FeatureFlags.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        val builder = NotificationCompat.Builder(context, NotificationChannels.channelIdFor(pushNotification.subscription))
            .setSmallIcon(R.drawable.push_icon)
            .setColor(ContextCompat.getColor(context, R.color.app_color_primary))
            .setContentTitle(pushNotification.title)
            .setContentText(pushNotification.description)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(pushNotification.description))

        if (PushTagChecks.isEilmeldungTag(pushNotification.subscription)) {
            builder.priority = NotificationCompat.PRIORITY_HIGH
        }

        loadBitmap(context, pushNotification.smallImage)?.let { builder.setLargeIcon(it) }
        loadBitmap(context, pushNotification.largeImage)?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it).setSummaryText(pushNotification.description))
        }

        // Before notification channels the app's own settings decide on sound and vibration.
        if (FeatureFlags.isBeforeApi26()) {
            if (AppPreferences.isC2dmSoundEnabled() && pushNotification.isSound) {
                builder.setSound(Uri.parse("android.resource://" + context.packageName + "/raw/alarm"))
            }
            if (AppPreferences.isC2dmVibrateEnabled()) {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            }
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
    }

    private fun loadBitmap(context: Context, url: String?): Bitmap? {
        if (url.isNullOrEmpty()) return null
        return try {
            Glide.with(context).asBitmap().load(url).submit().get()
        } catch (e: Exception) {
            Log.d(TAG, "Could not load notification image $url: $e")
            null
        }
    }
}
