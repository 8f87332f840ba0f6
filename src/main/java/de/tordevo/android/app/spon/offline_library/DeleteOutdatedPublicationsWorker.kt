/*
 * A background job that, when the auto-delete preference is on, asks PublicationDownloader to
 * refresh the stored publications. It then tells the current activity to update if that activity
 * hosts publications. The companion schedules the job as one unique daily periodic task. Every run
 * returns success, so failures are only logged and never retried.
 */
package de.tordevo.android.app.spon.offline_library

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import de.tordevo.android.app.spon.application.MainApplication
import app.callbacks.PublicationHost
import offline.publication.PublicationDownloader
import app.preferences.AppPreferences

class DeleteOutdatedPublicationsWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        Log.d("offline_publication_tag", "DeleteOutdatedPublicationsWorker::doWork")
        // The preference is checked on each run, so a job that is still scheduled does nothing
        // while the option is off.
        if (!AppPreferences.isOfflinePublicationsAutoDeleteEnabled()) {
            Log.d("offline_publication_tag", "DeleteOutdatedPublicationsWorker is ignoring deletion task")
            return Result.success()
        }
        try {
            PublicationDownloader.refreshPublications()
            // This is reached only when the refresh did not throw, so a failed refresh skips the
            // UI update.
            refreshCurrentActivity()
        } catch (e: Exception) {
            Log.d("offline_publication_tag", "exception in DeleteOutdatedPublicationsWorker: $e")
        }
        return Result.success()
    }

    private fun refreshCurrentActivity() {
        val currentActivity = MainApplication.getInstance().currentActivity
        // A finishing activity is skipped so that no callback reaches a screen that is being torn
        // down.
        if (currentActivity != null && !currentActivity.isFinishing) {
            if (currentActivity is PublicationHost) {
                currentActivity.onPublicationsChanged()
            }
        }
    }

    companion object {
        private const val WORK_NAME = "delete_outdated_publications_work"

        /**
         * Keeps a daily run scheduled while auto-delete is on (the library cancels it by [WORK_NAME] when switched off).
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<DeleteOutdatedPublicationsWorker>(1, TimeUnit.DAYS).build()
            // KEEP leaves an already enqueued job with this name untouched, so calling schedule
            // repeatedly does not restart the daily period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
