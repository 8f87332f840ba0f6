/*
 * Configures the shared push settings screen for sports team topics: it relaunches itself by
 * class, tags its topics as SPORTS_TEAM and supplies the application's sports repository as the
 * subscription store used by the base activity.
 */
package de.tordevo.android.app.spon.push.sports;

import android.content.Intent;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.push.PushSettingsActivity;

import subscriptions.PushSettings;
import push.preferences.PushTopicType;

/**
 * Push settings activity for sports team topics.
 */
public class SportsPushSettingsActivity extends PushSettingsActivity {

    @Override
    protected Intent createSettingsIntent() {
        return new Intent(this, SportsPushSettingsActivity.class);
    }

    @Override
    protected PushTopicType getContentType() {
        return PushTopicType.SPORTS_TEAM;
    }

    @Override
    protected PushSettings getSubscriptionManager() {
        return MainApplication.getInstance().getSportsRepository();
    }
}
