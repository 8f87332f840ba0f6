/*
 * Registered at runtime by SmallWidgetProvider below API 28 for power-save mode changes, which
 * there also switch the system dark mode. When the app follows the system setting, the small
 * widgets are redrawn in the new look.
 */
package de.tordevo.android.app.spon.widget.small_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.feed.WidgetHelper
import app.preferences.AppPreferences

class PowerSaveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (AppPreferences.getDarkModeCurrentSetting() == "dark_mode_system" && WidgetHelper.hasSmallWidgets(context)) {
            SmallWidgetProvider.updateWidgets(context)
        }
    }
}
