/*
 * Moves the push tags held by a previous device token over to the current one by calling
 * PushApiClient.relocateTags on the IO dispatcher under a 60-second limit. A true reply gives
 * Result.success, and a false reply or any exception gives Result.failure. Unlike the default-tags
 * worker it schedules no quick retry, and a timeout cleans up the client connection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RelocatePushTagsWorker(appContext: Context, params: WorkerParameters) : PushDeliveryWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        try {

            Log.d(FCM_LOG_TAG, "RelocatePushTagsWorker::doWork")
            val deviceToken: String = inputData.getString(PARAM_DEVICE_TOKEN_KEY) ?: ""
            // Either token may be missing; each becomes the empty string and relocation is still
            // attempted with it.
            val previousToken: String = inputData.getString(PARAM_PREV_TOKEN_KEY) ?: ""

            var successful = false
            withTimeout(PUSH_SERVICE_TIME_OUT_MS) {
                successful = PushApiClient.relocateTags(deviceToken, previousToken)
            }
            Log.d(FCM_LOG_TAG, "RelocatePushTagsWorker success == $successful")
            if (successful) Result.success() else Result.failure()

        } catch (e: Exception) {
            Log.d(FCM_LOG_TAG, "RelocatePushTagsWorker exception, returning false: $e")
            // Fail silently, without a failure notice to the user
            if (e is TimeoutCancellationException) {
                PushApiClient.cleanupConnection()
            }
            // Returned without touching the push update timestamp.
            Result.failure()
        }
    }

    companion object {
        const val FCM_LOG_TAG = "FCM_LOGGING"
        const val PARAM_DEVICE_TOKEN_KEY = "fcm_device_token"
        const val PARAM_PREV_TOKEN_KEY = "previous_token"
        const val PUSH_SERVICE_TIME_OUT_MS = 60000L
    }

}
