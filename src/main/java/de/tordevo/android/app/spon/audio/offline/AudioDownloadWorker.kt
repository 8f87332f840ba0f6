/*
 * Downloads every playlist entry slated for download as a WorkManager coroutine worker. doWork
 * first tries to promote itself to a foreground service with an ongoing notification. It then
 * reads the slated entries from the database, maps them to download requests and downloads them
 * one after another. After each item it sends an in-process broadcast with the resulting download
 * state. A failed item, or an exception that stops the loop, leads to a saved banner notification,
 * which is shown at once when the current activity can display it.
 */
package de.tordevo.android.app.spon.audio.offline

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.audio.download.AudioDownloadData
import app.audio.download.AudioDownloader
import app.audio.download.AudioDownloadRequest
import app.preferences.AppPreferences
import banner.AnimationType
import banner.BannerNotificationDisplayer
import banner.BannerNotificationManager
import model.BannerNotification
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import app.util2.FeatureFlags
import app.util2.SessionInfo
import app.util2.StringUtils

class AudioDownloadWorker(appContext: Context, params: WorkerParameters)
    : CoroutineWorker(appContext, params)
{

    /**
     * On API 29 and later the three-argument constructor also passes a foreground service type.
     * Both branches use the same notification id, so repeated calls reuse one notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return if (FeatureFlags.isApi29OrLater())
            ForegroundInfo(126684578, createOngoingNotification(),   1)
        else
            ForegroundInfo(126684578, createOngoingNotification())
    }

    /**
     * setOngoing keeps the user from swiping the progress notification away while the worker runs.
     */
    private fun createOngoingNotification(): Notification {
        val text = MainApplication.getInstance().getString(
            R.string.offline_audios_download_notification_ongoing
        )

        val builder = NotificationCompat.Builder(
            applicationContext, "080_CHANNEL_ID_OFFLINE_PUBLICATIONS_11F")
        builder
            .setSmallIcon(R.drawable.podcast_notification_icon)
            .setColor(ContextCompat.getColor(applicationContext,
                R.color.app_color_primary))
            .setContentTitle(text)
            .setContentText("")
            .setOngoing(true)
        return builder.build()
    }

    override suspend fun doWork(): Result {
        Log.d("logging_audio", "AudioDownloadWorker::doWork")


        // If promotion to the foreground fails, the downloads still run without the foreground
        // notification.
        try {
            setForeground(getForegroundInfo())
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "Failed to set AudioDownloadWorker to foreground: $e")
        }

        val application = MainApplication.getInstance()
        val audioList = AppDatabase.getDatabase(application)
            .audioPlaylistDao()
            .getAudioIdsSlatedForDownload()
        val downloadItemList = toAudioDownloadRequests(audioList)

        downloadAudios(downloadItemList)


        Log.d("logging_audio", "AudioDownloadWorker::success")
        // The worker reports success whatever the downloads did, so WorkManager will not retry it.
        // Failures reach the user only through the broadcasts and the banner.
        return Result.success()
    }

    private suspend fun downloadAudios(downloadItems: List<AudioDownloadRequest>) {
        // The flag is gathered over the whole loop, so the run produces one banner however many
        // items fail. For example, with three items where only the second fails, all three results
        // are broadcast and one banner follows the loop.
        var downloadAnyFailed = false

        // An exception from any item ends the loop, so the remaining items are neither downloaded
        // nor broadcast. It also closes the downloader's streams, records the cancellation in the
        // preferences and raises the failure banner.
        try {
            for (item in downloadItems) {
                    val result = AudioDownloader.downloadIfNeeded(item)
                    Log.d("logging_audio", "download result == ${result.isAvailable} for ${item.audioId}")
                    val downloadState = if (result.isAvailable) DownloadState.FINISHED else DownloadState.ERROR
                    broadcastResult(item.audioId, downloadState, result.sizeKb)
                    if(downloadState == DownloadState.ERROR) {
                        downloadAnyFailed = true
                    }
            }
            if (downloadAnyFailed) {
                notifyFailure()
            }
        } catch (e: Exception) {
            AudioDownloader.closeStreams()
            AppPreferences.setWasAudioDownloadWorkCancelled(true)
            notifyFailure()
            Log.e("logging_audio", "exception during audio download and storage: $e")
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered in this process under
     * the same action string.
     */
    private fun broadcastResult(audioId : String, downloadState : DownloadState, errorCode : Int) {
        val intent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
        intent.putExtra(MainApplication.getInstance().getUpdateAudioDownloadStateExtraKey(),
            AudioDownloadData(audioId, downloadState, errorCode)
        )
        LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent)
    }

    private fun notifyFailure() {
        // The random 20-character id links the saved banner to the showBanner call below.
        val bannerId = StringUtils.randomAlphanumeric(20)
        BannerNotificationManager.saveBanner(BannerNotification(bannerId, "type_audios_download_failed",
            false, 0, "",
            SessionInfo.currentTime()
        ))
        // The banner is always saved. It is shown at once only when a current activity exists, is
        // not finishing and implements BannerNotificationDisplayer.
        if (MainApplication.getInstance().getCurrentActivity() != null &&
            !MainApplication.getInstance().getCurrentActivity().isFinishing) {
            (MainApplication.getInstance().getCurrentActivity() as? BannerNotificationDisplayer)
                ?.showBanner(AnimationType.DEFAULT_ANIMATION, false, bannerId)
        }
    }

    /**
     * Keeps the database order, which sets the order in which downloadAudios processes the items.
     */
    private fun toAudioDownloadRequests(audioList: List<AudioPlaylistEntry>): List<AudioDownloadRequest> {
        val items = mutableListOf<AudioDownloadRequest>()
        for (entry in audioList) {
            items.add(AudioDownloadRequest(entry.getAudioId(), entry.getDownloadUrl()))
        }
        return items
    }
}
