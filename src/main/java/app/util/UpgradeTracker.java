package app.util;

import android.util.Log;

import app.preferences.AppPreferences;
import app.util2.FeatureFlags;

import de.tordevo.android.app.spon.application.MainApplication;

/**
 * Notices a first start and an app update: compares the version stored in the preferences with the
 * installed one, logs the change and stores the installed version.
 */
public final class UpgradeTracker {

    private static UpgradeTracker instance;

    private UpgradeTracker() {
    }

    public static synchronized UpgradeTracker getInstance() {

        if (instance == null) {
            instance = new UpgradeTracker();
        }
        return instance;
    }

    public void checkUpgrade() {

        final int storedVersionCode = AppPreferences.getPrefsVersionCode();
        final String storedVersionName = AppPreferences.getPrefsVersionName();
        final int versionCode = FeatureFlags.getVersionCode(MainApplication.getInstance());
        final String versionName = FeatureFlags.getVersionName(MainApplication.getInstance());

        if (storedVersionCode == versionCode) {
            return;
        }
        if (storedVersionCode == 0) {
            Log.d("UpgradeTracker", "first start with version " + versionName + " (" + versionCode + ")");
        } else {
            Log.d("UpgradeTracker", "upgrade from " + storedVersionName + " (" + storedVersionCode + ") to " + versionName + " (" + versionCode + ")");
        }
        AppPreferences.setPrefsVersionCode(versionCode);
        AppPreferences.setPrefsVersionName(versionName);
    }
}
