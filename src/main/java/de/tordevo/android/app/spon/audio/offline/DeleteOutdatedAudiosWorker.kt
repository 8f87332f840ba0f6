/*
 * Runs the cleanup of stale audio entries as a WorkManager coroutine worker that can run in the
 * foreground with its own ongoing notification. doWork delegates all of the work to
 * AudioSyncManager.cleanupStaleEntries.
 */
package de.tordevo.android.app.spon.audio.offline

import android.app.Notification
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.playlist.AudioSyncManager
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import app.util2.FeatureFlags

class DeleteOutdatedAudiosWorker(appContext: Context, params: WorkerParameters)
    : CoroutineWorker(appContext, params)
{

    /**
     * Same pattern as the download worker, but with its own notification id and text, while it
     * posts to the same channel.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return if (FeatureFlags.isApi29OrLater())
            ForegroundInfo(473645649, createOngoingNotification(),   1)
        else
            ForegroundInfo(473645649, createOngoingNotification())
    }

    private fun createOngoingNotification(): Notification {
        val text = MainApplication.getInstance().getString(
            R.string.offline_audios_auto_delete_service_notification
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
        Log.d("logging_audio", "DeleteOutdatedAudiosWorker::doWork")

        // Any exception from the cleanup is only logged at debug level.
        try {
            AudioSyncManager.cleanupStaleEntries()
        } catch (e: Exception) {
            Log.d("logging_audio", "exception in DeleteOutdatedAudiosWorker: $e")
        }

        // The worker always reports success, even when the cleanup threw, so WorkManager never
        // retries this run.
        return Result.success()
    }
}
