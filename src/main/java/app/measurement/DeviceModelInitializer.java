/*
 * Builds one comma-separated device description from six Build fields, used as DeviceInfo's lazy
 * model value.
 */
package app.measurement;

import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

final class DeviceModelInitializer extends Lambda<String> implements Function0<String> {
    public static final DeviceModelInitializer INSTANCE = new DeviceModelInitializer();

    DeviceModelInitializer() {
        super(0);
    }

    @Override
    public final String invoke() {
        StringCompanionObject companionObject = StringCompanionObject.INSTANCE;
        Locale locale = Locale.US;
        String str = "%s,%s,%s,%s,%s,%s";
        // Fields appear in the order manufacturer, model, device, brand, hardware, product, each
        // in a %s slot. Locale.US fixes the formatting regardless of the device locale.
        String format = String.format(locale, str,
                Arrays.copyOf(new Object[]{Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.BRAND, Build.HARDWARE,
                        Build.PRODUCT}, 6));
        Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
        return format;
    }
}
