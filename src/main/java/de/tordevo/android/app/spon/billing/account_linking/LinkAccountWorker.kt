/*
 * A WorkManager coroutine worker that links the held in-app purchases to the account identified by
 * a token from AppPreferences. doWork reads the purchases from PurchaseHolder and the token, and
 * logs an error and sends nothing if either is missing. Otherwise it passes both to
 * ServiceHandler.addPurchases and records the outcome in LinkAccountResultHolder.
 * getForegroundInfo supplies an ongoing notification so that the work can run in the foreground.
 */
package de.tordevo.android.app.spon.billing.account_linking

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import billing.PurchaseHolder
import billing.ServiceHandler
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import app.premium.LinkAccountResultHolder
import app.util2.FeatureFlags
import app.util2.StringUtils
import app.preferences.AppPreferences

class LinkAccountWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    private fun createNotification(): Notification {
        val message = MainApplication.getInstance()
            .getString(R.string.premium_link_account_worker_description)
        // setOngoing(true) keeps the user from swiping the notification away while the worker
        // runs.
        val builder =
            NotificationCompat.Builder(applicationContext, "090_CHANNEL_ID_SERVICES_11F")
                .setSmallIcon(R.drawable.push_icon)
                .setColor(ContextCompat.getColor(applicationContext, R.color.app_color_primary))
                .setContentTitle(message)
                .setContentText("")
                .setOngoing(true)
        return builder.build()
    }

    override suspend fun doWork(): ListenableWorker.Result {
        Log.d("In_App_Purchase_Logging", "LinkAccountWorker::doWork")
        val linkingTargetPurchases = PurchaseHolder.INSTANCE.purchases
        val token = AppPreferences.getBaseKeyValue()
        // A non-empty purchase list and a non-empty token are both required before anything is
        // sent.
        if (linkingTargetPurchases.isNullOrEmpty() || StringUtils.isNullOrEmpty(token)) {
            Log.e(
                "In_App_Purchase_Logging",
                "Skipping linking of purchases due to inconsistent data: activePurchases == " + linkingTargetPurchases + ", accessToken == " + (if (token.isNullOrEmpty()) token else "<redacted>")
            )
        } else {
            val manager = ServiceHandler()
            // The !! depends on StringUtils.isNullOrEmpty having already rejected a null token in
            // the check above.
            val success = manager.addPurchases(linkingTargetPurchases, token!!)
            LinkAccountResultHolder.INSTANCE.recordOutcome(success)
        }

        Log.d("In_App_Purchase_Logging", "LinkAccountWorker::success")
        // Success is returned on both branches, so WorkManager never retries a skipped or failed
        // link.
        return ListenableWorker.Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification: Notification = createNotification()
        // The three-argument form passes the data-sync service type and is used only on API 29 and
        // later; both forms share the same notification id.
        return if (FeatureFlags.isApi29OrLater()) {
            ForegroundInfo(271366511, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(271366511, notification)
        }
    }

    companion object
}
