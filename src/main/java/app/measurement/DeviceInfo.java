/*
 * Exposes the OS release and a device model string through Lazy fields. OsVersionInitializer and
 * DeviceModelInitializer compute them on the first read.
 */
package app.measurement;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class DeviceInfo {
    private final Lazy osVersion = LazyKt.lazy(OsVersionInitializer.INSTANCE);
    private final Lazy deviceModel = LazyKt.lazy(DeviceModelInitializer.INSTANCE);

    public final String getDeviceModel() {
        return (String) this.deviceModel.getValue();
    }

    public final String getOsVersion() {
        // Only the OS version is checked against null before the cast; the device model is
        // returned as it comes.
        Object value = this.osVersion.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-osVersion>(...)");
        return (String) value;
    }
}
