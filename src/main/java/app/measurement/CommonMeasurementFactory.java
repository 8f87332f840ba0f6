/*
 * Assembles a CommonMeasurement from seven dependencies: setup, context, Android id access,
 * network monitoring, storage, device details and reporting. Each is pulled from its own provider
 * when get runs. The Android id input is the AndroidIdProvider type, which DeviceInfoFactory
 * produces, while the device details input is a DeviceInfo.
 */
package app.measurement;

import android.content.Context;

import de.daltalix.lib.iomb.Reporter;
import de.daltalix.lib.iomb.Storage;
import de.daltalix.lib.iomb.measurements.Measurement;
import de.daltalix.lib.iomb.measurements.common.CommonMeasurement;
import de.daltalix.lib.iomb.measurements.common.network.NetworkMonitor;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class CommonMeasurementFactory implements Factory<CommonMeasurement> {
    private final Provider<Measurement.Setup> setupProvider;
    private final Provider<Context> contextProvider;
    private final Provider<AndroidIdProvider> androidIdProvider;
    private final Provider<NetworkMonitor> networkMonitorProvider;
    private final Provider<Storage> storageProvider;
    private final Provider<DeviceInfo> deviceInfoProvider;
    private final Provider<Reporter> reporterProvider;

    /**
     * Only the providers are stored, so none of these dependencies is built until get runs. The
     * argument order must stay aligned with create, newCommonMeasurement and the CommonMeasurement
     * constructor.
     */
    public CommonMeasurementFactory(Provider<Measurement.Setup> provider, Provider<Context> provider2,
            Provider<AndroidIdProvider> provider3, Provider<NetworkMonitor> provider4, Provider<Storage> provider5,
            Provider<DeviceInfo> provider6, Provider<Reporter> provider7) {
        this.setupProvider = provider;
        this.contextProvider = provider2;
        this.androidIdProvider = provider3;
        this.networkMonitorProvider = provider4;
        this.storageProvider = provider5;
        this.deviceInfoProvider = provider6;
        this.reporterProvider = provider7;
    }

    public static CommonMeasurement newCommonMeasurement(Measurement.Setup setup, Context context,
            AndroidIdProvider androidIdProvider, NetworkMonitor networkMonitor, Storage storage, DeviceInfo deviceInfo,
            Reporter reporter) {
        // Values pass through unchanged in the CommonMeasurement constructor's order. Since
        // AndroidIdProvider and DeviceInfo are distinct types, the compiler catches a swap of
        // those two.
        return new CommonMeasurement(setup, context, androidIdProvider, networkMonitor, storage, deviceInfo, reporter);
    }

    public static CommonMeasurementFactory create(Provider<Measurement.Setup> provider, Provider<Context> provider2,
            Provider<AndroidIdProvider> provider3, Provider<NetworkMonitor> provider4, Provider<Storage> provider5,
            Provider<DeviceInfo> provider6, Provider<Reporter> provider7) {
        return new CommonMeasurementFactory(provider, provider2, provider3, provider4, provider5, provider6, provider7);
    }

    @Override // javax.inject.Provider
    public CommonMeasurement get() {
        // Every call asks all seven providers again and returns a new CommonMeasurement. The
        // NetworkMonitor, Storage and other inputs are shared between measurements only if their
        // providers hand back the same instance.
        return newCommonMeasurement(this.setupProvider.get(), this.contextProvider.get(), this.androidIdProvider.get(),
                this.networkMonitorProvider.get(), this.storageProvider.get(), this.deviceInfoProvider.get(),
                this.reporterProvider.get());
    }
}
