/*
 * Application entry point that sets up process-wide state once at startup. It publishes itself as
 * a static singleton, applies the stored dark-mode choice, starts measurement sessions, migrates
 * preferences and fetches the Firebase installation id. It then creates the editorial and sports
 * push subscription managers, loads application.properties from assets, and initializes the
 * remaining app services and upgrade tracking before it starts tracking activities. Other classes
 * reach this state and a family of package-prefixed intent extra keys through getInstance. On
 * configuration changes it refreshes home-screen widgets when the app follows the system dark mode
 * and that mode has flipped.
 */
package de.tordevo.android.app.spon.application;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import de.android.elffreunde.R;
import de.daltalix.lib.iomb.measurements.Measurement;
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;

import app.util2.FeatureFlags;
import app.util2.NightModeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import io.reactivex.rxjava3.core.SingleObserver;

import preferences.ActivityTracker;
import app.preferences.AppPreferences;
import preferences.PreferenceMigrator;

import push.preferences.PushSubscriptionManager;
import push.preferences.PushTopicType;

import startup.AppInitializer;

import io.reactivex.rxjava3.disposables.Disposable;

import support.BaseApplication;

import app.tracking.BaseSession;
import app.tracking.MessageKind;
import app.tracking.SessionType;

import app.util.UpgradeTracker;

import app.feed.WidgetHelper;

public class MainApplication extends BaseApplication {

    // answers null until onCreate registers its tracker: workers started during onCreate may already ask
    private ActivityTracker lifecycleCallbacks = new ActivityTracker();
    private UpgradeTracker analytics;
    private PushSubscriptionManager editorialRepository;
    private PushSubscriptionManager sportsRepository;
    /**
     * Set at the start of onCreate and null before that; getInstance returns it.
     */
    public static MainApplication instance;
    /**
     * Last observed system dark-mode state; applyDarkModeSetting seeds it when the app follows the
     * system, and didSystemDarkModeChange compares against it.
     */
    private boolean lastSystemDarkMode;
    /**
     * Null until loadProperties runs in onCreate, and an empty Properties if the asset could not
     * be read.
     */
    private Properties properties;

    public static synchronized MainApplication getInstance() {

        return instance;
    }

    private void initTracking() {

        String initializeWithOfferId = getString(R.string.daltalix_offer_identifier);
        // Starts the session for the offer identifier from resources; the same identifier is
        // passed to the IOMb setup below.
        BaseSession.getSession(SessionType.SZM).startSession(this, initializeWithOfferId, false, MessageKind.LIN);
    }

    private void initIomb() {

        String targetUrl = getString(R.string.iomb_base_url);
        String offerId = getString(R.string.daltalix_offer_identifier);
        IOMBSetup setup = new IOMBSetup(targetUrl, offerId, null, null, false);
        
        // The empty observer ignores both the result and any error, so a failed setup does not
        // affect startup.
        de.daltalix.lib.iomb.IOMb.create(setup)
            .subscribe(new SingleObserver<Measurement>() {
            @Override
            public void onSuccess(Measurement measurement) {

            }

            @Override
            public void onSubscribe(Disposable subscription) {

            }

            @Override
            public void onError(Throwable error) {

            }
        });
    }

    private void registerLifecycleCallbacks() {

        // Replaces the unregistered tracker from the field initializer with a fresh one and
        // registers it, so getCurrentActivity answers from the registered tracker from then on.
        MainApplication.this.lifecycleCallbacks = new ActivityTracker();
        MainApplication.this.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private boolean didSystemDarkModeChange() {

        boolean result = false;

        // Only the follow-system setting is tracked; for any other setting this returns false and
        // leaves lastSystemDarkMode untouched.
        if (AppPreferences.getDarkModeCurrentSetting().equals("dark_mode_system")) {
            final boolean systemDarkMode = NightModeUtils.isDarkModeActive(this);
            if (systemDarkMode != lastSystemDarkMode) {
                result = true;
            }
            // The new state is stored on every call, so each flip is reported once: light to dark
            // returns true, and a second call while still dark returns false.
            lastSystemDarkMode = systemDarkMode;
        }
        return result;
    }

    private static void storeInstallationId(Task<String> task) {

        // On failure only an error is logged, and the previously stored id stays as it was.
        if (task.isSuccessful()) {

            // task successful. obtain installation id via result
            final String installationId = task.getResult();
            Log.d("MainApplication", "setting InAppMessaging Installation ID: " + installationId);
            AppPreferences.setFirebaseInAppMessageId(installationId);

        } else {
            // task failed
            Log.e("MainApplication", "Unable to retrieve InAppMessaging Installation ID");
        }
    }

    private void loadProperties() {

        AssetManager assetManager = getResources().getAssets();
        // The object is created before loading, so a missing asset still leaves an empty, non-null
        // Properties and getProperty returns null for every key.
        properties = new Properties();

        try {
            InputStream inputStream = assetManager.open("application.properties");
            properties.load(inputStream);
        } catch (IOException e) {
            // properties are loaded on application startup. if not found, leave application in wrong state
            Log.e("MainApplication", "onCreate: Failed to load properties.");
        }
    }

    private void logDeviceDensity() {

        float deviceDensity = getResources().getDisplayMetrics().density;
        Log.d("MainApplication", "This device runs with density factor: " + deviceDensity);
        Log.d("MainApplication", "(0.75 = LDPI, 1.0 = MDPI, 1.5 = HDPI, 2.0 = XHDPI, 3.0 = XXHDPI, 4.0 = XXXHDPI)");
    }

    private void fetchInstallationId() {

        FirebaseInstallations.getInstance().getId()
            .addOnCompleteListener(task -> storeInstallationId(task));
    }

    private void updateWidgets() {

        // Each provider is refreshed only when widgets of its kind are placed; large widgets are
        // reloaded immediately rather than updated.
        if (WidgetHelper.hasSmallWidgets(this)) {
            SmallWidgetProvider.updateWidgets(this);
        }
        if (WidgetHelper.hasLargeWidgets(this)) {
            LargeWidgetProvider.immediatelyReloadWidgets(this);
        }
    }

    private void applyDarkModeSetting() {

        final String currentSetting = AppPreferences.getDarkModeCurrentSetting();

        // An unrecognized value falls through to default and leaves AppCompat's default night mode
        // unchanged.
        switch (currentSetting) {

            case "dark_mode_off":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            case "dark_mode_on":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

            case "dark_mode_system":
                // With the battery-saver flag on, lastSystemDarkMode is not seeded here and keeps
                // its previous value.
                if (FeatureFlags.useBatterySaverForDarkMode()) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);

                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    lastSystemDarkMode = NightModeUtils.isDarkModeActive(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every extra-key getter appends a fixed suffix to the package name, e.g.
     * <package>.EXTRA_KEY_SUBMIT_ONBOARDING, so senders and receivers in this app build identical
     * keys through the same getter.
     */
    public String getSubmitOnboardingExtraKey() {

        return getPackageName() + ".EXTRA_KEY_SUBMIT_ONBOARDING";
    }
    public final String getTargetWebviewInstanceExtraKey() {

        return getPackageName() + ".EXTRA_KEY_TARGET_WEBVIEW_INSTANCE";
    }
    public String getTriggerPublicationDownloadExtraKey() {

        return getPackageName() + ".EXTRA_KEY_TRIGGER_PUBLICATION_DOWNLOAD";
    }
    public String getUpdateAudioDownloadStateExtraKey() {

        return getPackageName() + ".EXTRA_KEY_UPDATE_AUDIO_DOWNLOAD_STATE";
    }
    public String getUpdateAudiosFromDatabaseExtraKey() {

        return getPackageName() + ".EXTRA_KEY_UPDATE_AUDIOS_FROM_DATABASE";
    }
    public PushSubscriptionManager getEditorialRepository() {

        return editorialRepository;
    }
    public UpgradeTracker getAnalytics() {

        return analytics;
    }
    /**
     * If called before loadProperties, properties is still null and this throws
     * NullPointerException.
     */
    public String getProperty(String key) {

        return properties.getProperty(key);
    }
    public PushSubscriptionManager getSportsRepository() {

        return sportsRepository;
    }
    public String getAppVersionName() {

        String appVersionName;
        try {
            // Flags 0 request no extra package details; a NameNotFoundException becomes a message
            // string instead of being thrown.
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersionName = "Unable to determine version: " + e.getMessage();
        }
        return appVersionName;
    }
    public Activity getCurrentActivity() {

        // Always asks whichever tracker lifecycleCallbacks currently holds, and that changes once
        // registerLifecycleCallbacks runs.
        return lifecycleCallbacks.getActivity();
    }
    public final String getAddBookmarkExtraKey() {

        return getPackageName() + ".EXTRA_KEY_ADD_BOOKMARK";
    }
    public final String getTransitionFadeExtraKey() {

        return getPackageName() + ".EXTRA_KEY_TRANSITION_ANIMATION_FADE";
    }
    public String getAudioBindingRequestExtraKey() {

        return getPackageName() + ".EXTRA_KEY_AUDIO_BINDING_REQUEST";
    }
    public String getCalledFromSettingsExtraKey() {

        return getPackageName() + ".EXTRA_KEY_CALLED_FROM_SETTINGS";
    }
    public final String getContentForSharingExtraKey() {

        return getPackageName() + ".EXTRA_KEY_CONTENT_FOR_SHARING";
    }
    public final String getDeepLinkUrlExtraKey() {

        return getPackageName() + ".EXTRA_KEY_DEEP_LINK_URL";
    }
    public String getInAppUserActionExtraKey() {

        return getPackageName() + ".EXTRA_KEY_IN_APP_USER_ACTION";
    }
    public final String getNavigateToAccountExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_ACCOUNT";
    }
    public final String getNavigateToFontSizeSettingsExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_FONT_SIZE_SETTINGS";
    }
    public final String getNavigateToLoginExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_LOGIN";
    }
    public final String getNavigateToLogoutExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_LOGOUT";
    }
    public final String getNavigateToNativeSettingsExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_NATIVE_SETTINGS";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The flag is checked first, so with auto-update off didSystemDarkModeChange is not called
        // and lastSystemDarkMode stays at its old value.
        if (FeatureFlags.isWidgetAutoUpdateEnabled() && didSystemDarkModeChange()) {
            updateWidgets();
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Set before anything else because later steps, such as the debug-build check below, call
        // getInstance.
        MainApplication.instance = this;

        // Applied during application startup, so the stored night mode is in place before any
        // activity is created.
        applyDarkModeSetting();
        logDeviceDensity();

        initTracking();
        initIomb();
        new PreferenceMigrator().migrate(this);
        fetchInstallationId();

        editorialRepository = new PushSubscriptionManager(PushTopicType.EDITORIAL);
        // Separate managers for editorial and sports-team topics are kept for the life of the
        // process and handed out by their getters.
        sportsRepository = new PushSubscriptionManager(PushTopicType.SPORTS_TEAM);

        loadProperties();

        // WebView debugging is turned on for debug builds or when the preference asks for it; it
        // is never switched off here.
        if (FeatureFlags.isDebugBuild(MainApplication.getInstance()) || AppPreferences.isWebviewDebuggingEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        AppInitializer.initialize(this);
        // analytics is assigned only after AppInitializer.initialize, so getAnalytics returns null
        // until this point.
        this.analytics = UpgradeTracker.getInstance();
        analytics.checkUpgrade();
        registerLifecycleCallbacks();
    }
    public final String getNavigateToNightModeSettingsExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_NIGHT_MODE_SETTINGS";
    }
    public String getNavigateToOfflineLibraryExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_OFFLINE_LIBRARY";
    }
    public final String getNavigateToPlaylistExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_PLAYLIST";
    }
    public final String getNavigateToPushSettingsExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NAVIGATE_TO_PUSH_SETTINGS";
    }
    public String getNotifyPlaylistNewEntriesStateChangedExtraKey() {

        return getPackageName() + ".EXTRA_KEY_NOTIFY_PLAYLIST_NEW_ENTRIES_STATE_CHANGED";
    }
    public final String getOfflinePublicationIdExtraKey() {

        return getPackageName() + ".EXTRA_KEY_OFFLINE_PUBLICATION_ID";
    }
    public final String getOfflinePublicationLastReadPageHashExtraKey() {

        return getPackageName() + ".EXTRA_KEY_OFFLINE_PUBLICATION_LAST_READ_PAGE_HASH";
    }
    public final String getOfflinePublicationLastReadingYPosExtraKey() {

        return getPackageName() + ".EXTRA_KEY_OFFLINE_PUBLICATION_LAST_READING_Y_POS";
    }
    public String getOpenExternalPdfExtraKey() {

        return getPackageName() + ".EXTRA_KEY_OPEN_EXTERNAL_PDF";
    }
    public final String getResetBottomNavigationBadgeExtraKey() {

        return getPackageName() + ".EXTRA_KEY_RESET_BOTTOM_NAVIGATION_BADGE";
    }
    public String getShowSkipAudioAlertExtraKey() {

        return getPackageName() + ".EXTRA_KEY_SHOW_SKIP_AUDIO_ALERT";
    }
}
