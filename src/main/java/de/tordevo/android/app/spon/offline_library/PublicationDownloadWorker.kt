/*
 * Runs one publication download as a foreground job. It shows an ongoing system notification,
 * records and shows an "ongoing" banner, then calls PublicationDownloader with the download and
 * meta URLs taken from the input data. It then records a success or failure banner; on success it
 * also refreshes a PublicationHost activity and logs a Crashlytics entry. Banner ids come from the
 * download URL, so all banners for one download share an id.
 */
package de.tordevo.android.app.spon.offline_library

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import banner.AnimationType
import banner.BannerNotificationDisplayer
import banner.BannerNotificationManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import app.callbacks.PublicationHost
import model.BannerNotification
import offline.publication.PublicationDownloader
import app.util.UrlUtils
import app.util2.FeatureFlags
import app.util2.SessionInfo

class PublicationDownloadWorker(appContext: Context, params: WorkerParameters)
    : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * A fixed id for the foreground notification, so every run reuses the same system
         * notification slot.
         */
        private const val ID_DOWNLOAD_WORKER = 681238457
        /**
         * Banner type strings stored with each BannerNotification to tell the three download
         * states apart.
         */
        private const val type_download_successful = "type_download_successful"
        private const val type_download_ongoing = "type_download_ongoing"
        private const val type_download_failed = "type_download_failed"
    }

    override suspend fun doWork(): Result {
        Log.d("offline_publication_tag", "PublicationDownloadWorker::doWork")
        try {
            // The system can refuse foreground promotion by throwing IllegalStateException; the
            // download then continues without it.
            setForeground(getForegroundInfo())
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "Failed to set PublicationDownloadWorker to foreground: $e")
        }
        // Missing input keys become empty strings, so the downloader and the banners always get
        // non-null values.
        val downloadUrl = inputData.getString("download_url") ?: ""
        val metaUrl = inputData.getString("meta_url") ?: ""
        notifyDownloadOngoing(downloadUrl, metaUrl)
        var success = false
        // success stays false when the call throws, which sends the flow to the failure banner.
        try {
            success = PublicationDownloader.downloadAndStorePublication(downloadUrl, metaUrl)
        } catch (e: Exception) {
            // The streams are closed here only on the exception path.
            PublicationDownloader.closeStreams()
            Log.e("offline_publication_tag", "exception during publication download and storage: $e")
        }
        if (success) {
            notifyDownloadSuccessful(downloadUrl, metaUrl)
            refreshCurrentActivity()
            // A non-fatal Throwable is recorded so that successful downloads show up in
            // Crashlytics; it does not signal an error.
            FirebaseCrashlytics.getInstance().recordException(Throwable("Publication download successful: $downloadUrl"))
        } else {
            notifyDownloadFailed(downloadUrl, metaUrl)
        }

        // Success is returned in every case, so WorkManager never retries a failed download.
        return Result.success()
    }

    private fun notifyDownloadSuccessful(downloadUrl: String, metaUrl: String) {
        // The id is the last path segment of the download URL, falling back to defaultId when that
        // is null.
        var bannerId = UrlUtils.getLastPathSegment(downloadUrl)
        if (bannerId == null) {
            bannerId = "defaultId"
        }
        // With download URL u and meta URL m, the payload is downloadUrl=u#xOx#metaUrl=m, where
        // #xOx# separates the two parts.
        val payload = "downloadUrl=" + downloadUrl + "#xOx#metaUrl=" + metaUrl
        val notification = BannerNotification(bannerId, type_download_successful, false, 0, payload, SessionInfo.currentTime())
        BannerNotificationManager.saveBannerAsync(notification)
        var activity = MainApplication.getInstance().currentActivity

        if (activity != null && !activity.isFinishing && activity is BannerNotificationDisplayer) {
            (activity as BannerNotificationDisplayer).showBanner(AnimationType.DEFAULT_ANIMATION, false, bannerId)
        }
    }

    private fun notifyDownloadFailed(downloadUrl: String, metaUrl: String) {
        var bannerId = UrlUtils.getLastPathSegment(downloadUrl)
        if (bannerId == null) {
            bannerId = "defaultId"
        }
        val payload = "downloadUrl=" + downloadUrl + "#xOx#metaUrl=" + metaUrl
        val notification = BannerNotification(bannerId, type_download_failed, false, 0, payload, SessionInfo.currentTime())
        BannerNotificationManager.saveBannerAsync(notification)
        var activity = MainApplication.getInstance().currentActivity

        if (activity != null && !activity.isFinishing && activity is BannerNotificationDisplayer) {
            (activity as BannerNotificationDisplayer).showBanner(AnimationType.DEFAULT_ANIMATION, false, bannerId)
        }
    }

    private fun notifyDownloadOngoing(downloadUrl: String, metaUrl: String) {
        var bannerId = UrlUtils.getLastPathSegment(downloadUrl)
        if (bannerId == null) {
            bannerId = "defaultId"
        }
        val payload = "downloadUrl=" + downloadUrl + "#xOx#metaUrl=" + metaUrl
        val notification = BannerNotification(bannerId, type_download_ongoing, false, 0, payload, SessionInfo.currentTime())
        // Unlike the result banners, this uses saveBanner instead of saveBannerAsync, and the
        // showBanner call below passes null instead of the banner id.
        BannerNotificationManager.saveBanner(notification)
        var activity = MainApplication.getInstance().currentActivity

        if (activity != null && !activity.isFinishing && activity is BannerNotificationDisplayer) {
            (activity as BannerNotificationDisplayer).showBanner(AnimationType.DEFAULT_ANIMATION, false, null)
        }
    }

    private fun refreshCurrentActivity() {
        val currentActivity = MainApplication.getInstance().currentActivity
        if (currentActivity != null && !currentActivity.isFinishing) {
            if (currentActivity is PublicationHost) {
                currentActivity.onPublicationsChanged()
            }
        }
    }

    /**
     * From API 29 the DATA_SYNC foreground service type is passed; older versions use the
     * two-argument constructor, which has no type.
     */
    override suspend fun getForegroundInfo() = if (FeatureFlags.isApi29OrLater()) {
        ForegroundInfo(
            ID_DOWNLOAD_WORKER,
            createNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
        ForegroundInfo(
            ID_DOWNLOAD_WORKER,
            createNotification()
        )
    }

    private fun createNotification(): Notification {
        val title = MainApplication.getInstance().getString(R.string.offline_publications_download_notification_ongoing)
        // The notification is ongoing, so the user cannot swipe it away while the job runs, and it
        // shows only a title with empty content text.
        val notification = NotificationCompat.Builder(applicationContext, "080_CHANNEL_ID_OFFLINE_PUBLICATIONS_11F").setSmallIcon(R.drawable.push_icon)
            .setColor(ContextCompat.getColor(applicationContext, R.color.app_color_primary))
            .setContentTitle(title)
            .setContentText("")
            .setOngoing(true)
            .build()
        return notification
    }

}
