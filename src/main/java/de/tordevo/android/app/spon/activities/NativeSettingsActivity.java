/*
 * Contributes one extra row to the settings list built by the parent class: a link labelled with
 * the onboarding settings text that opens the onboarding URL in the main content screen, followed
 * by an invisible large separator.
 */
package de.tordevo.android.app.spon.activities;

import android.view.View;
import android.widget.LinearLayout;

import app.ui.media.SettingsActivity;

import de.android.elffreunde.R;

import transition.IntentFactory;

import app.util.UrlUtils;

import views.SettingsLinkView;

public final class NativeSettingsActivity extends SettingsActivity {

    private static final void openSettingsLink(NativeSettingsActivity activity, final View view) {

        IntentFactory.openInMainContent(UrlUtils.getOnboardingUrl(), activity, true);
    }

    @Override
    public void addSettingsItems(LinearLayout settingsView) {

        SettingsLinkView onboardingSettingsLinkView = new SettingsLinkView(this);
        onboardingSettingsLinkView.setText(getString(R.string.onboarding_settings_link));
        final NativeSettingsActivity nativeSettingsActivity = this;
        onboardingSettingsLinkView.setOnClickListener(view -> openSettingsLink(nativeSettingsActivity, view));
        settingsView.addView(onboardingSettingsLinkView);
        // Passing settingsView as root attaches the separator directly, so it sits just below the
        // link row.
        getLayoutInflater().inflate(R.layout.settings_separator_big_invisible, settingsView);
    }
}
