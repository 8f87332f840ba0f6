/*
 * Registers the default push tags on the backend for the FCM device token passed in the work
 * input, running on the IO dispatcher under a 60-second limit. A true reply from
 * PushApiClient.registerDefaultTags maps to Result.success, and a false reply to Result.failure.
 * Any exception also ends in failure, but first pulls the next push update timestamp forward by
 * the quick retry period. A timeout additionally cleans up the client connection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.WorkerParameters
import app.preferences.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RegisterDefaultPushTagsWorker(appContext: Context, params: WorkerParameters) : PushDeliveryWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        try {

            Log.d(FCM_LOG_TAG, "RegisterDefaultPushTagsWorker::doWork")
            // A missing token becomes the empty string and is still passed to the client rather
            // than failing early.
            val deviceToken: String = inputData.getString(PARAM_DEVICE_TOKEN_KEY) ?: ""
            var successful = false
            // Exceeding the limit throws TimeoutCancellationException, which lands in the catch
            // block instead of leaving successful false.
            withTimeout(PUSH_SERVICE_TIME_OUT_MS) {
                successful = PushApiClient.registerDefaultTags(deviceToken)
            }
            Log.d(FCM_LOG_TAG, "RegisterDefaultPushTagsWorker success == $successful")
            if (successful) Result.success() else Result.failure()
        } catch (e: Exception) {

            Log.d(FCM_LOG_TAG, "RegisterDefaultPushTagsWorker exception, returning false: $e")
            // Schedule a quick retry of the tag update
            AppPreferences.setNextPushUpdateTimestamp(System.currentTimeMillis() + PushSyncConstants.FETCH_TAGS_QUICK_RETRY_PERIOD_MS)

            // Only a timeout triggers connection cleanup; other exceptions leave the connection
            // untouched.
            if (e is TimeoutCancellationException) {
                PushApiClient.cleanupConnection()
            }
            Result.failure()
        }

    }

    companion object {
        const val FCM_LOG_TAG = "FCM_LOGGING"
        const val PARAM_DEVICE_TOKEN_KEY = "fcm_device_token"
        const val PUSH_SERVICE_TIME_OUT_MS = 60000L
    }

}
