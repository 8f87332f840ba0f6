/*
 * Works like the large-widget provider, but for the small widget. Every broadcast action is
 * forwarded to SmallWidgetJobIntentService, SmallWidgetScreenMonitoringService is started, and
 * before API 28 a PowerSaveReceiver is re-registered through the companion object. onEnabled
 * requests ACTION_UPDATE_WIDGETS. onUpdate requests ACTION_RESET_WIDGETS, but only when an update
 * interval has been configured. Once the last small widget is disabled, the teardown action is
 * enqueued, monitoring stops and the receiver is released.
 */
package de.tordevo.android.app.spon.widget.small_widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log
import app.feed.BaseWidgetProvider
import app.feed.WidgetHelper
import app.preferences.AppPreferences
import app.util2.FeatureFlags
import app.util2.StringUtils

class SmallWidgetProvider : BaseWidgetProvider() {
    /**
     * context must be non-null. The teardown action is queued before monitoring stops.
     */
    protected fun tearDown(context: Context?) {
        startServiceWithAction(context!!, "ACTION_TEAR_DOWN")
        stopMonitoring(SmallWidgetScreenMonitoringService::class.java, context)
        if (FeatureFlags.isBeforeApi28()) {
            clearPowerSaveReceiver(context)
        }
    }

    override fun onDisabled(context: Context?) {
        Log.d("SmallWidgetProvider", "onDisabled")
        super.onDisabled(context)
        // Other small widgets may still exist, so shared state is kept until none remain.
        if (!WidgetHelper.hasSmallWidgets(context)) {
            tearDown(context)
        }
    }

    override fun onEnabled(context: Context?) {
        Log.d("SmallWidgetProvider", "onEnabled")
        super.onEnabled(context)
        // Enabling asks the controller to update the widgets, not to reset them.
        updateWidgets(context!!)
    }

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        // All actions are forwarded unfiltered; the service ignores any it does not handle.
        startServiceWithAction(context!!, action)
        startMonitoring(SmallWidgetScreenMonitoringService::class.java, context)
        if (FeatureFlags.isBeforeApi28()) {
            replacePowerSaveReceiver(context)
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?,
                          appWidgetIds: IntArray) {
        Log.d("SmallWidgetProvider", "onUpdate: update for " + appWidgetIds.size + " widget(s).")
        // Unlike the large provider, this calls the base onUpdate before deciding whether to
        // reload.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The interval is stored as a string, and toInt throws on non-numeric text. A missing
        // value or "-1" skips loading; a value such as "30" triggers a reset.
        val currentValue = AppPreferences.getWidgetConfigValueOrDefault("widget_config_update_interval", "-1")
        if (currentValue.toInt() == -1) {
            Log.d("SmallWidgetProvider", "onUpdate: no configuration - skipping update.")
        } else {
            Log.d("SmallWidgetProvider", "onUpdate: loading widget data.")
            resetWidgets(context!!)
        }
    }

    companion object {
        private var powerSaveReceiver: PowerSaveReceiver? = null

        @Synchronized
        private fun replacePowerSaveReceiver(context: Context) {
            if (powerSaveReceiver != null) {
                context.applicationContext.unregisterReceiver(powerSaveReceiver)
            }
            powerSaveReceiver = PowerSaveReceiver()
            val filterPowerSave = IntentFilter()
            filterPowerSave.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            context.applicationContext.registerReceiver(powerSaveReceiver, filterPowerSave)
        }

        /**
         * Null or empty actions are skipped; others go out as an explicit component intent.
         */
        private fun startServiceWithAction(context: Context, action: String?) {
            if (!StringUtils.isNullOrEmpty(action)) {
                val fullDataServiceName = ComponentName(context.packageName,
                        SmallWidgetJobIntentService::class.java.name)
                val fullDataServiceIntent = Intent()
                fullDataServiceIntent.action = action
                SmallWidgetJobIntentService.enqueue(context, fullDataServiceIntent.setComponent(fullDataServiceName))
            }
        }

        @Synchronized
        private fun clearPowerSaveReceiver(context: Context) {
            if (powerSaveReceiver != null) {
                context.applicationContext.unregisterReceiver(powerSaveReceiver)
                powerSaveReceiver = null
            }
        }

        @JvmStatic
        fun resetWidgets(context: Context) {
            Log.d("SmallWidgetProvider", "resetWidgets")
            startServiceWithAction(context, "ACTION_RESET_WIDGETS")
        }

        @JvmStatic
        fun updateWidgets(context: Context) {
            Log.d("SmallWidgetProvider", "update")
            startServiceWithAction(context, "ACTION_UPDATE_WIDGETS")
        }
    }
}
