package de.tordevo.android.app.spon.activities;

import android.view.View;
import android.widget.LinearLayout;

import base.BaseSettingsActivity;

import de.android.elffreunde.R;

import navigation.IntentFactory;

import app.util.UrlUtils;

import views.SettingsLinkView;

public final class NativeSettingsActivity extends BaseSettingsActivity {

    private static final void openSettingsLink(NativeSettingsActivity activity, final View view) {

        IntentFactory.openUrl(UrlUtils.getOnboardingUrl(), activity, true);
    }

    @Override
    public void addSettingsViews(LinearLayout settingsView) {

        SettingsLinkView onboardingSettingsLinkView = new SettingsLinkView(this);
        onboardingSettingsLinkView.setText(getString(R.string.onboarding_settings_link));
        final NativeSettingsActivity nativeSettingsActivity = this;
        onboardingSettingsLinkView.setOnClickListener(view -> openSettingsLink(nativeSettingsActivity, view));
        settingsView.addView(onboardingSettingsLinkView);
        getLayoutInflater().inflate(R.layout.settings_separator_big_invisible, settingsView);
    }
}
