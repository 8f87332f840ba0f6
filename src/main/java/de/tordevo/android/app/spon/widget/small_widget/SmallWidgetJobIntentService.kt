/*
 * Executes queued small-widget actions on a SmallWidgetController held in the companion object, so
 * it survives across job runs. Every non-empty action first makes sure a controller exists, and
 * creating one starts its timer. The matching controller method is then called. ACTION_TEAR_DOWN
 * stops the timer and drops the controller, so the next action builds a new one.
 */
package de.tordevo.android.app.spon.widget.small_widget

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import app.util2.StringUtils
import widget.SmallWidgetController

class SmallWidgetJobIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        handleAction(intent.action)
    }

    private fun initController() {
        // A newly created controller starts its timer immediately. With no controller,
        // ACTION_START_TIMER therefore starts the timer twice: once here and once in handleAction.
        if (controller == null) {
            Log.d("SmallWidgetJobIntentSrv", "init new SmallWidgetController")
            controller = SmallWidgetController(applicationContext)
            controller!!.startTimer()
        } else {
            Log.d("SmallWidgetJobIntentSrv", "reuse SmallWidgetController")
        }
    }

    private fun tearDownController() {
        // controller is non-null here because handleAction always calls initController first. With
        // no controller, ACTION_TEAR_DOWN creates one, starts its timer, then stops it and clears
        // it.
        controller!!.stopTimer()
        controller = null
        Log.d("SmallWidgetJobIntentSrv", "tearing down")
    }

    private fun handleAction(action: String?) {
        if (!StringUtils.isNullOrEmpty(action)) {
            initController()
            Log.d("SmallWidgetJobIntentSrv", "handleAction: $action")
            if ("ACTION_LOAD_DATA" == action) {
                controller!!.refresh()
            } else if ("ACTION_RESET_WIDGETS" == action) {
                controller!!.reset()
            } else if ("ACTION_START_TIMER" == action) {
                controller!!.startTimer()
            } else if ("ACTION_STOP_TIMER" == action) {
                controller!!.stopTimer()
            } else if ("ACTION_UPDATE_WIDGETS" == action) {
                controller!!.updateWidgets()
            } else if ("ACTION_TEAR_DOWN" == action) {
                tearDownController()
            }
        }
    }

    companion object {
        /**
         * Shared by every run of this service; only initController and tearDownController replace
         * it.
         */
        private var controller: SmallWidgetController? = null

        fun enqueue(context: Context, work: Intent) {
            // A fixed id, distinct from the large widget service's id.
            JobIntentService.enqueueWork(context, SmallWidgetJobIntentService::class.java,
                735642785, work)
        }
    }
}
