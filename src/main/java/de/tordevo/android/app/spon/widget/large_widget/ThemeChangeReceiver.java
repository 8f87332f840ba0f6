/*
 * Reloads all large widgets on a received broadcast, but only while the app's dark mode setting
 * follows the system and at least one large widget exists.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.tordevo.android.app.spon.application.MainApplication;

import app.feed.WidgetHelper;

import kotlin.jvm.internal.Intrinsics;

import app.preferences.AppPreferences;

public final class ThemeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit light or dark app setting is unaffected by system theme changes, so only the
        // system-following setting triggers a reload.
        if (Intrinsics.areEqual(AppPreferences.getDarkModeCurrentSetting(), "dark_mode_system")) {
            refreshWidget();
        }
    }

    private void refreshWidget() {
        if (WidgetHelper.hasLargeWidgets(MainApplication.getInstance())) {
            LargeWidgetProvider.Companion.immediatelyReloadWidgets(MainApplication.getInstance());
        }
    }
}
