/*
 * Receives app widget broadcasts for the large widget and turns them into queued work for
 * LargeWidgetJobIntentService. Every incoming intent is forwarded to the service by its action. It
 * also starts screen monitoring, and before API 28 it re-registers a power-save receiver kept in
 * the companion object, before the base class handles the intent. Enabling and updating both
 * request a forced reload. Disabling tears everything down only once no large widgets remain: it
 * sends ACTION_TEAR_DOWN, stops monitoring and drops the receiver.
 */
package de.tordevo.android.app.spon.widget.large_widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log
import app.feed.BaseWidgetProvider
import app.feed.WidgetHelper
import app.util2.FeatureFlags
import app.util2.StringUtils

class LargeWidgetProvider : BaseWidgetProvider() {
    /**
     * context must be non-null, since the !! throws otherwise. The teardown action is enqueued
     * before monitoring stops and the receiver is released.
     */
    protected fun tearDown(context: Context?) {
        Log.d("LargeWidgetProvider", "tearDown: stopping.")
        startServiceWithAction(context!!, "ACTION_TEAR_DOWN")
        stopMonitoring(LargeWidgetScreenMonitoringService::class.java, context)
        if (FeatureFlags.isBeforeApi28()) {
            clearPowerSaveReceiver(context)
        }
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Log.d("LargeWidgetProvider", "onDisabled")
        // onDisabled can run while other large widgets are still placed, so the shared state is
        // torn down only when none are left.
        if (!WidgetHelper.hasLargeWidgets(context)) {
            tearDown(context)
        }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Log.d("LargeWidgetProvider", "onEnabled")
        immediatelyReloadWidgets(context)
    }

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        Log.d("LargeWidgetProvider", "onReceive: action: $action")
        // Every broadcast action is forwarded unfiltered, including the framework's own widget
        // actions. The service simply ignores any action it does not recognise.
        startServiceWithAction(context!!, action)
        startMonitoring(LargeWidgetScreenMonitoringService::class.java, context)
        if (FeatureFlags.isBeforeApi28()) {
            // This runs on every broadcast. replacePowerSaveReceiver unregisters the previous
            // instance first, so at most one stays registered.
            replacePowerSaveReceiver(context)
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?,
                          appWidgetIds: IntArray) {
        Log.d("LargeWidgetProvider", "onUpdate: update for " + appWidgetIds.size
                + " widget(s).")
        // The widget ids and the manager are not used; the forced reload covers all large widgets
        // at once.
        immediatelyReloadWidgets(context)
    }

    companion object {
        private var powerSaveReceiver: ThemeChangeReceiver? = null

        @Synchronized
        private fun replacePowerSaveReceiver(context: Context) {
            if (powerSaveReceiver != null) {
                context.applicationContext.unregisterReceiver(powerSaveReceiver)
            }
            powerSaveReceiver = ThemeChangeReceiver()
            val filterPowerSave = IntentFilter()
            filterPowerSave.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            context.applicationContext.registerReceiver(powerSaveReceiver, filterPowerSave)
        }

        /**
         * Null or empty actions are dropped. Others are sent as an explicit intent naming the
         * service component inside this package.
         */
        private fun startServiceWithAction(context: Context, action: String?) {
            if (!StringUtils.isNullOrEmpty(action)) {
                val fullDataServiceName = ComponentName(context.packageName,
                        LargeWidgetJobIntentService::class.java.name)
                val fullDataServiceIntent = Intent()
                fullDataServiceIntent.action = action
                LargeWidgetJobIntentService.enqueue(context, fullDataServiceIntent.setComponent(fullDataServiceName))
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
        fun immediatelyReloadWidgets(context: Context?) {
            Log.d("LargeWidgetProvider", "immediatelyReloadAndUpdateWidgets")
            // Highest priority for widget updates - skip memory caching.
            startServiceWithAction(context!!, "ACTION_LOAD_DATA_FORCE")
        }
    }
}
