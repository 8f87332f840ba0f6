package preferences;

import android.content.Context;
import android.util.Log;

/**
 * One-off move of preference values stored under earlier keys, run at every process start before
 * anything reads the preferences. The code names no earlier key layout yet, so there is nothing to
 * move; a later key change adds its move here.
 */
public final class PreferenceMigrator {

    public void migrate(Context context) {

        Log.d("PreferenceMigrator", "no preference keys to migrate for " + context.getPackageName());
    }
}
