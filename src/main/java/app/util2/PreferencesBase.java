/*
 * Base of the app's preference stores (AppPreferences, SpeedPreferences): the file-name suffix and the few
 * key names they share. The first commit does not hold these names; the values here are the project's own.
 */
package app.util2;

public abstract class PreferencesBase {

    // <package>_preferences is the file that PreferenceManager.getDefaultSharedPreferences also uses
    public static String prefsNameSuffix() {
        return Keys.postfix();
    }

    public static String enabledKey() {
        return "auto_audio_enabled";
    }

    public static final class Keys {
        private Keys() {
        }

        public static String postfix() {
            return "_preferences";
        }

        // the customer's access token
        public static String baseKey() {
            return "customer_access_token";
        }

        // the developer settings' "SSL" switch
        public static String baseFlag() {
            return "base_flag_enabled";
        }
    }
}
