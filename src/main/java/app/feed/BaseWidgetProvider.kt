/*
 * Abstract widget provider base that lets subclasses start or stop a given monitoring service, but
 * only when FeatureFlags.isApi23OrLater() returns false, and logs how many widget ids each
 * deletion removed.
 */
package app.feed

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import app.util2.FeatureFlags

abstract class BaseWidgetProvider : AppWidgetProvider() {

    /**
     * Start and stop both build an explicit Intent for the passed class, so they target the same
     * service.
     */
    protected open fun startMonitoring(monitoringServiceClass: Class<*>, context: Context) {
        if (!FeatureFlags.isApi23OrLater()) {
            context.startService(Intent(context, monitoringServiceClass))
        }
    }

    protected open fun stopMonitoring(monitoringServiceClass: Class<*>, context: Context) {
        if (!FeatureFlags.isApi23OrLater()) {
            context.stopService(Intent(context, monitoringServiceClass))
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d("BaseWidgetProvider", "${javaClass.simpleName}::onDeleted: deleted ${appWidgetIds.size} widget(s).")
    }

    companion object
}
