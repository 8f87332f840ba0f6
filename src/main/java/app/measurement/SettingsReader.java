/*
 * Reads one string from Android's secure settings through a given ContentResolver.
 * Settings.Secure.getString returns null when the key has no value.
 */
package app.measurement;

import android.content.ContentResolver;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsReader {
    public static final SettingsReader INSTANCE = new SettingsReader();

    private SettingsReader() {
    }

    public final String getSecureSetting(ContentResolver contentResolver, String key) {
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(key, "key");
        return Settings.Secure.getString(contentResolver, key);
    }
}
