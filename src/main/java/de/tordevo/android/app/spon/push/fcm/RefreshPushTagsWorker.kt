/*
 * Runs as a background job on the IO dispatcher that asks PushApiClient to refresh push tags for
 * the token under "fcm_device_token", with a 60-second limit. The Boolean result becomes success
 * or failure. Any exception becomes failure, and a timeout also calls cleanupConnection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RefreshPushTagsWorker(appContext: Context, params: WorkerParameters) :
        PushDeliveryWorker(appContext, params) {

        override suspend fun doWork(): Result =
            withContext(Dispatchers.IO){
                try {
                    Log.d("FCM_LOGGING", "RefreshPushTagsWorker::doWork")
                    // A missing token input becomes an empty string and is passed on unchecked.
                    val fcmToken = inputData.getString("fcm_device_token") ?: ""
                    val success = withTimeout(60000L) {
                        PushApiClient.refreshPushTags(fcmToken)
                    }
                    Log.d("FCM_LOGGING", "RefreshPushTagsWorker success == $success")
                    if (success) Result.success() else Result.failure()
                } catch (e: Exception) {
                    Log.d("FCM_LOGGING", "RefreshPushTagsWorker exception, returning false: $e")
                    // Only a timeout triggers cleanupConnection; other exceptions just return
                    // failure.
                    if (e is TimeoutCancellationException) {
                        PushApiClient.cleanupConnection()
                    }
                    Result.failure()
                }
        }

        companion object
    }
