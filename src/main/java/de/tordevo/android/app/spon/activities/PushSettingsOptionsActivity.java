/*
 * Shows a settings page with two link rows, one opening the general push settings screen and one
 * opening the sports push settings screen, each preceded by an invisible large separator. The rows
 * are added in onCreate after the base class has run, into the settings_view container of the
 * layout this activity reports.
 */
package de.tordevo.android.app.spon.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import base.BaseActivity;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.push.PushSettingsActivity;
import de.tordevo.android.app.spon.push.sports.SportsPushSettingsActivity;

import transition.IntentFactory;

import views.SettingsLinkView;

public final class PushSettingsOptionsActivity extends BaseActivity {

    private final void addSettingsLinks() {

        final LinearLayout settingsView = (LinearLayout) findViewById(R.id.settings_view);
        // Inflating with settingsView as root appends the separator immediately, so the order of
        // additions here is the on-screen order.
        getLayoutInflater().inflate(R.layout.settings_separator_big_invisible, settingsView);

        final SettingsLinkView pushSettingsLinkView = new SettingsLinkView(this);
        pushSettingsLinkView.setText(getString(R.string.push_settings_link));
        final PushSettingsOptionsActivity pushSettingsOptionsActivity = this;
        pushSettingsLinkView.setOnClickListener(view -> openPushSettings(pushSettingsOptionsActivity, view));
        settingsView.addView(pushSettingsLinkView);

        getLayoutInflater().inflate(R.layout.settings_separator_big_invisible, settingsView);

        final SettingsLinkView sportsSettingsLinkView = new SettingsLinkView(this);
        sportsSettingsLinkView.setText(getString(R.string.push_sports_settings_link));
        sportsSettingsLinkView.setOnClickListener(view -> openSportsPushSettings(pushSettingsOptionsActivity, view));
        settingsView.addView(sportsSettingsLinkView);
    }

    private static final void openPushSettings(PushSettingsOptionsActivity activity, final View view) {

        // Both openers pass the same extra arguments and differ only in the target activity class;
        // the view argument is unused.
        IntentFactory.startActivityForClass(activity, PushSettingsActivity.class, null, 4, null);
    }

    private static final void openSportsPushSettings(PushSettingsOptionsActivity activity, final View view) {

        IntentFactory.startActivityForClass(activity, SportsPushSettingsActivity.class, null, 4, null);
    }

    @Override
    public int getLayoutResId() {

        return R.layout.activity_native_settings;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, since addSettingsLinks looks up R.id.settings_view, casts it
        // and fills it.
        addSettingsLinks();
    }
}
