/*
 * Runs as a WorkManager coroutine worker that pushes the locally stored playlist state through
 * PlaylistSync.uploadStoredState. Unlike the download worker, it does not check whether audio
 * playback is active before running. It shares the download worker's notification channel, icon
 * and title but uses its own notification id. getForegroundInfo supplies that notification when
 * WorkManager promotes the work to the foreground.
 */
package de.tordevo.android.app.spon.audio.synchronization

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import app.playlistsync.PlaylistSync
import app.util2.FeatureFlags
import androidx.work.ForegroundInfo

class UploadSyncedPlaylistWorker(appContext: Context,
                                 params: WorkerParameters
) :
        CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Separate from the download worker's id, so a concurrent upload and download each keep
         * their own notification instead of overwriting one another.
         */
        private const val NOTIFICATION_ID = 217683487
    }

    @Suppress("DEPRECATION")
    private fun createNotification(): Notification {
        val title = MainApplication.getInstance().getString(R.string.audio_playlist_synchronization)

        val notification = NotificationCompat.Builder(applicationContext, "080_CHANNEL_ID_OFFLINE_PUBLICATIONS_11F")
                .setSmallIcon(R.drawable.podcast_notification_icon)
                .setColor(ContextCompat.getColor(applicationContext, R.color.app_color_primary))
                .setContentTitle(title)
                .setContentText("")
                .setOngoing(true)
                .build()

        return notification
    }


    override suspend fun getForegroundInfo(): ForegroundInfo {
        // From API 29 on, the data sync foreground service type is passed; earlier versions take
        // the two-argument form.
        return if (FeatureFlags.isApi29OrLater()) {
                ForegroundInfo(NOTIFICATION_ID, createNotification(), FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                ForegroundInfo(NOTIFICATION_ID, createNotification())
            }
    }


    override suspend fun doWork(): ListenableWorker.Result {

        Log.d("playlist_sync_logging", "UploadSyncedPlaylistWorker::doWork")

        // Not gated on AudioPlaybackService, so uploads may run during playback; the result is
        // success once the call returns without throwing.
        PlaylistSync.uploadStoredState()
        Log.d("playlist_sync_logging", "UploadSyncedPlaylistWorker::success")

        return ListenableWorker.Result.success()
    }

}
