/*
 * Translates screen-off into ACTION_STOP_TIMER and screen-on into ACTION_START_TIMER for
 * SmallWidgetJobIntentService, so the small widget controller's timer runs only while the screen
 * is on. Any other broadcast action is ignored.
 */
package de.tordevo.android.app.spon.widget.small_widget

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class ScreenReceiver : BroadcastReceiver() {
    private fun startTimer(context: Context) {
        Log.d("WidgetScreenMonitoring", "startTimer: starting.")
        startServiceWithAction(context, "ACTION_START_TIMER")
    }

    private fun stopTimer(context: Context) {
        Log.d("WidgetScreenMonitoring", "stopTimer: stopping.")
        startServiceWithAction(context, "ACTION_STOP_TIMER")
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Two separate checks; an intent carries one action, so at most one branch runs.
        if (Intent.ACTION_SCREEN_OFF == action) {
            Log.d("WidgetScreenMonitoring", "Screen off.")
            stopTimer(context)
        }
        if (Intent.ACTION_SCREEN_ON == action) {
            Log.d("WidgetScreenMonitoring", "Screen on.")
            startTimer(context)
        }
    }

    companion object {
        /**
         * Unlike the providers' helpers, there is no null or empty check here; both callers pass
         * fixed action strings.
         */
        private fun startServiceWithAction(context: Context, action: String?) {
            val fullDataServiceName = ComponentName(context.packageName,
                    SmallWidgetJobIntentService::class.java.name)
            val fullDataServiceIntent = Intent()
            fullDataServiceIntent.action = action
            SmallWidgetJobIntentService.enqueue(context, fullDataServiceIntent.setComponent(fullDataServiceName))
        }
    }
}
