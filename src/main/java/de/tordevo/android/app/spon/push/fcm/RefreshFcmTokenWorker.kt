/*
 * Runs as a background job on the IO dispatcher that fetches the current Firebase messaging token,
 * saves it in AppPreferences, then has PushApiClient move tags from the token given under
 * "previous_token" to the new one, with a 60-second limit. The job succeeds only when a token is
 * obtained and relocateTags returns true. Any exception yields failure, and a timeout also calls
 * cleanupConnection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.preferences.AppPreferences
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.util2.StringUtils

class RefreshFcmTokenWorker(appContext: Context, params: WorkerParameters) :
    PushDeliveryWorker(appContext, params) {

        override suspend fun doWork(): Result =
            withContext(Dispatchers.IO) {
                try {
                    Log.d("FCM_LOGGING", "RefreshFcmTokenWorker::doWork")
                    // A missing "previous_token" input becomes an empty string, so relocateTags
                    // always receives a non-null previous token.
                    val previousFcmDeviceToken = inputData.getString("previous_token") ?: ""
                    val currentToken = Firebase.messaging.token.await()
                    // When this check on the fetched token holds, nothing is stored or relocated
                    // and the job fails.
                    val success = if (StringUtils.isNullOrEmpty(currentToken)) {
                        false
                    } else {
                        // The token is saved before relocation, so it stays stored even if
                        // relocation fails or times out.
                        AppPreferences.setNewC2dmToken(currentToken)
                        // 60000 ms is 60 seconds; on expiry withTimeout throws
                        // TimeoutCancellationException, which the catch block below handles.
                        withTimeout(60000L) {
                            PushApiClient.relocateTags(currentToken, previousFcmDeviceToken)
                        }
                    }
                    Log.d("FCM_LOGGING", "RefreshFcmTokenWorker success == $success")
                    if (success) Result.success() else Result.failure()
                } catch (e: Exception) {
                    Log.d("FCM_LOGGING", "RefreshFcmTokenWorker exception, returning false: $e")
                    if (e is TimeoutCancellationException) {
                        PushApiClient.cleanupConnection()
                    }
                    Result.failure()
                }
        }

        companion object
    }
