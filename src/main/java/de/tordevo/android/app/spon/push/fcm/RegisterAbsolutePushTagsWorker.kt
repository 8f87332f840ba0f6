/*
 * Runs as a background job on the IO dispatcher that reads a token, a toast behavior and tag
 * source IDs from input data, then has PushApiClient register those tags for the token within 60
 * seconds. The job succeeds only when registerAbsoluteTags returns true. Unlike a false result,
 * any exception also calls updateBadgeCount with the push_failure_configure string before failing.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import de.android.elffreunde.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RegisterAbsolutePushTagsWorker(appContext: Context, params: WorkerParameters) :
            PushDeliveryWorker(appContext, params) {

            override suspend fun doWork(): Result =
                withContext(Dispatchers.IO) {
                    try {
                        Log.d("FCM_LOGGING", "RegisterAbsolutePushTagsWorker::doWork")
                        val fcmDeviceToken = inputData.getString("fcm_device_token") ?: ""
                        val toastBehaviorString = inputData.getString("toast_behavior")
                        // A missing "toast_behavior" defaults to NEVER. valueOf is case-sensitive
                        // and throws IllegalArgumentException for an unknown name such as "never",
                        // which lands in the catch block and fails the job.
                        val toastBehavior = PushSyncConstants.PushToastBehavior.valueOf(toastBehaviorString ?: "NEVER")
                        // A missing array becomes an empty list, so registration still runs with
                        // no tags.
                        val tagSourceIds = inputData.getStringArray("tag_source_ids")?.asList() ?: emptyList()
                        val success = withTimeout(60000L) {
                            PushApiClient.registerAbsoluteTags(fcmDeviceToken, tagSourceIds, toastBehavior)
                        }
                        Log.d("FCM_LOGGING", "RegisterAbsolutePushTagsWorker success == $success")
                        if (success) Result.success() else Result.failure()
                    } catch (e: Exception) {
                        Log.d("FCM_LOGGING", "RegisterAbsolutePushTagsWorker exception, returning false: $e")
                        // This runs for every exception, timeouts and bad toast names included.
                        updateBadgeCount(R.string.push_failure_configure)
                        if (e is TimeoutCancellationException) {
                            PushApiClient.cleanupConnection()
                        }
                        Result.failure()
                    }
                }

            companion object
        }
