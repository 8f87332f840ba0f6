/*
 * Returns Build.VERSION.RELEASE as the lazy initializer for DeviceInfo's OS version.
 */
package app.measurement;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OsVersionInitializer extends Lambda<String> implements Function0<String> {
    public static final OsVersionInitializer INSTANCE = new OsVersionInitializer();

    OsVersionInitializer() {
        super(0);
    }

    @Override
    public final String invoke() {
        return Build.VERSION.RELEASE;
    }
}
