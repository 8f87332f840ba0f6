/*
 * Base for CoroutineWorker jobs that may run as foreground work, supplying an ongoing notification
 * for getForegroundInfo, while subclasses provide the work itself. It also offers a helper that
 * shows a badge count as a short toast on the main thread.
 */
package de.tordevo.android.app.spon.push.fcm

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.util.ToastHelper
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util2.FeatureFlags

abstract class PushDeliveryWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Builds the ongoing notification on CHANNEL_ID with an empty text line, so only the worker
     * description title shows.
     */
    private fun createNotification(): Notification {
        val title: String = MainApplication.getInstance().getString(R.string.push_worker_description)

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.push_icon)
            .setColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.app_color_primary
                )
            )
            .setContentTitle(title)
            .setContentText("")
            .setOngoing(true)

        return builder.build()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // On API 29 and later the data-sync foreground service type is passed; earlier versions
        // use the two-argument constructor.
        return if (FeatureFlags.isApi29OrLater()) {
            ForegroundInfo(
                NOTIFICATION_ID,
                createNotification(),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, createNotification())
        }
    }

    /**
     * Switches to Dispatchers.Main because the toast has to be shown from the main thread, while
     * the worker may be suspended elsewhere.
     */
    suspend fun updateBadgeCount(badgeCount: Int) {
        withContext(Dispatchers.Main) {
            ToastHelper.showShortToast(
                MainApplication.getInstance(),
                badgeCount
            )
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 351711944
        private const val CHANNEL_ID = "090_CHANNEL_ID_SERVICES_11F"
    }
}
