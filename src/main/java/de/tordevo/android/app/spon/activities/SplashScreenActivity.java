/*
 * Routes each app launch once the parent's deep-link handling passes in an entry point. A
 * non-blank entry point opens in the main content screen. Otherwise, a launcher shortcut in the
 * intent opens its web view instance. Failing that, the main content opens directly if the
 * onboarding at app start was already seen, and the web onboarding URL opens if it was not.
 */
package de.tordevo.android.app.spon.activities;

import android.content.Intent;
import android.util.Log;

import app.ui.media.DeepLinkActivity;

import app.util2.StringUtils;

import transition.IntentFactory;

import app.preferences.AppPreferences;

import app.util.UrlUtils;

import webui.WebViewInstance;

public final class SplashScreenActivity extends DeepLinkActivity {

      private final WebViewInstance findShortcutFromIntent() {

       final Intent intent= getIntent();
       final String action = intent.getAction();

       if ("android.intent.action.VIEW".equals(action) && intent.hasExtra("target_webview_instance_number")) {

           // A missing number falls back to 0, which never matches because the loop requires a
           // positive number. The first top-level instance with the matching index wins, and null
           // means there is no shortcut.
           final int shortcutNr = intent.getIntExtra("target_webview_instance_number", 0);

           for (WebViewInstance shortcut : WebViewInstance.values()) {
               // the shortcut must match the number, be loaded and have a valid instance number
               if (shortcut.getIndex() == shortcutNr && shortcut.isTopLevel() && shortcutNr > 0) {
                   return shortcut;
               }
           }
       }
       return null;
    }

    private final void startWebOnboarding() {

        String onboardingUrl = UrlUtils.getOnboardingUrl();
        Log.d("SplashScreenActivity", "starting main content activity with (web onboarding) deep link: " + onboardingUrl);
        // Uses the same arguments as the deep-link branch, so onboarding opens like any other
        // entry URL.
        IntentFactory.openInMainContent(onboardingUrl, this, false, 4, null);
    }

    @Override
    public void openDeepLink(String entryPoint) {

        Log.d("SplashScreenActivity", "handleAppEntryPoint");

        if (!StringUtils.isBlank(entryPoint)) {
            Log.d("SplashScreenActivity", "starting main content activity with deep link: " + entryPoint);
            IntentFactory.openInMainContent(entryPoint, this, false, 4, null);
        } else {
            // check for launcher shortcut
            final WebViewInstance shortcut = findShortcutFromIntent();
            if (shortcut != null) {
                Log.d("SplashScreenActivity", "starting main content activity with shortcut: " + shortcut);
                IntentFactory.openInWebView(this, shortcut);

            } else if (AppPreferences.hasSeenOnboardingAppStart()) {
                Log.d("SplashScreenActivity", "starting main content activity");
                IntentFactory.finishToMainContent(this);

            } else {
                Log.d("SplashScreenActivity", "starting web onboarding");
                startWebOnboarding();
            }
        }
    }
}
