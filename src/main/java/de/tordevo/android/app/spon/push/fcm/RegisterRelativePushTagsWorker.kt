/*
 * Registers or unregisters a list of relative push tag ids for the device token, choosing the
 * operation from a string in the work input. The call to PushApiClient runs on the IO dispatcher
 * under a 60-second limit, and its boolean reply decides success or failure. On any exception it
 * passes the configure-failure message resource to the inherited updateBadgeCount before failing,
 * and on timeout it also cleans up the client connection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.WorkerParameters
import de.android.elffreunde.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RegisterRelativePushTagsWorker(appContext: Context, params: WorkerParameters) : PushDeliveryWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        try {

            Log.d(FCM_LOG_TAG, "RegisterRelativePushTagsWorker::doWork")
            val deviceToken: String = inputData.getString(PARAM_DEVICE_TOKEN_KEY) ?: ""
            val tagList: List<String>? = inputData.getStringArray(PARAM_TAG_SOURCE_IDS_KEY)?.asList()
            // With no operation given the worker registers.
            val operation: String = inputData.getString(PARAM_OPERATION_KEY) ?: OPERATION_REG

            var successful = false
            withTimeout(PUSH_SERVICE_TIME_OUT_MS) {
                // Without a tag array no client call is made, successful stays false and the
                // worker returns failure.
                if (tagList != null) {
                    successful =
                            if (operation != OPERATION_UNREG)
                                PushApiClient.registerRelativeTags(deviceToken, tagList)
                            else
                                PushApiClient.unregisterRelativeTags(deviceToken, tagList)
                }
            }

            Log.d(FCM_LOG_TAG, "RegisterRelativePushTagsWorker success == $successful")
            if (successful) Result.success() else Result.failure()

        } catch (e: Exception) {

            Log.d(FCM_LOG_TAG, "RegisterRelativePushTagsWorker exception, returning false: $e")
            updateBadgeCount(R.string.push_failure_configure)
            // As in the other workers, only a timeout triggers connection cleanup.
            if (e is TimeoutCancellationException) {
                PushApiClient.cleanupConnection()
            }
            Result.failure()
        }
    }

    companion object {
        const val FCM_LOG_TAG = "FCM_LOGGING"
        const val PARAM_DEVICE_TOKEN_KEY = "fcm_device_token"
        const val PARAM_TAG_SOURCE_IDS_KEY = "tag_source_ids"
        const val PARAM_OPERATION_KEY = "operation"
        const val OPERATION_REG = "REG"
        const val OPERATION_UNREG = "UREG"
        /**
         * Same 60000 ms limit used by the other push tag workers.
         */
        const val PUSH_SERVICE_TIME_OUT_MS = 60000L
    }

}
