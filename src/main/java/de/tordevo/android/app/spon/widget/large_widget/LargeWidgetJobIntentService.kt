/*
 * Runs large-widget work off the main thread. enqueue puts an intent on a JobIntentService queue
 * under a fixed job id, and onHandleWork maps the intent's action string onto one call on the
 * WidgetDataStore singleton. Null, empty or unrecognised actions do nothing.
 */
package de.tordevo.android.app.spon.widget.large_widget

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import app.util2.StringUtils
import app.widget.large.WidgetDataStore

class LargeWidgetJobIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        handleAction(intent.action)
    }

    companion object {
        @JvmStatic
        fun enqueue(context: Context, work: Intent) {
            // JobIntentService needs one job id per service class on every enqueue. This id
            // differs from the one SmallWidgetJobIntentService uses.
            JobIntentService.enqueueWork(context, LargeWidgetJobIntentService::class.java,
                735642252, work)
        }
    }

    private fun handleAction(action: String?) {
        if (!StringUtils.isNullOrEmpty(action)) {
            Log.d("LargeWidgetJobIntentSrv", "handleAction: $action")
            if ("ACTION_LOAD_DATA" == action) {
                // The plain load goes through refresh(), while the forced variant calls
                // refreshFeeds(true) directly.
                WidgetDataStore.getInstance(applicationContext).refresh()
            } else if ("ACTION_LOAD_DATA_FORCE" == action) {
                WidgetDataStore.getInstance(applicationContext).refreshFeeds(true)
            } else if ("ACTION_RESET_WIDGETS" == action) {
                WidgetDataStore.getInstance(applicationContext).reset()
            } else if ("ACTION_START_TIMER" == action) {
                WidgetDataStore.getInstance(applicationContext).startTimer()
            } else if ("ACTION_STOP_TIMER" == action) {
                WidgetDataStore.getInstance(applicationContext).stopTimer()
            } else if ("ACTION_TEAR_DOWN" == action) {
                // teardown is called on the class itself, not on an instance obtained from
                // getInstance.
                WidgetDataStore.teardown()
            }
        }
    }
}
