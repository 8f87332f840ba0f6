/*
 * Keeps a ScreenReceiver registered for screen-on and screen-off broadcasts for as long as this
 * started service lives. It registers in onCreate and unregisters in onDestroy. Screen on/off
 * broadcasts reach only receivers registered at runtime, which is why a service is needed to hold
 * the registration. The receiver reference lives in the companion object.
 */
package de.tordevo.android.app.spon.widget.small_widget

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log

class SmallWidgetScreenMonitoringService : Service() {
    private fun registerScreenReceiver() {
        // The null check stops a second registration if onCreate runs again while a receiver is
        // still held.
        if (screenReceiver == null) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            screenReceiver = ScreenReceiver()
            registerReceiver(screenReceiver, filter)
            Log.d("WidgetScreenMonitoring", "Monitoring screen state")
        }
    }

    private fun unregisterScreenReceiver() {
        // Copied to a local so the null check smart-casts the mutable companion field.
        val receiver = screenReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            screenReceiver = null
            Log.d("WidgetScreenMonitoring", "unregistering screen state monitoring")
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        registerScreenReceiver()
        super.onCreate()
    }

    override fun onDestroy() {
        unregisterScreenReceiver()
        super.onDestroy()
    }

    companion object {
        private var screenReceiver: ScreenReceiver? = null
    }
}
