/*
 * get returns an AndroidIdProvider built from the Context supplied at call time.
 */
package app.measurement;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class DeviceInfoFactory implements Factory<AndroidIdProvider> {
    private final Provider<Context> contextProvider;

    public DeviceInfoFactory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public static AndroidIdProvider newDeviceInfo(Context context) {
        return new AndroidIdProvider(context);
    }

    public static DeviceInfoFactory create(Provider<Context> provider) {
        return new DeviceInfoFactory(provider);
    }

    @Override // javax.inject.Provider
    public AndroidIdProvider get() {
        // No caching happens here, so each call wraps the context in a new AndroidIdProvider.
        return newDeviceInfo(this.contextProvider.get());
    }
}
