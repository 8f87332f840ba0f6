/*
 * Assembles an IOMBMeasurement from ten providers. They cover the setup, a Scheduler, the IOMB
 * config and SharedConfig, the MeasurementCore, the IOMBProcessor, the NetworkMonitor, a
 * MultiIdentifierBuilder, a Set and a Reporter. get calls each provider and passes the results to
 * newMeasurement, which constructs the measurement. create is the
 * static route to the factory itself.
 */
package app.measurement;

import de.daltalix.lib.iomb.IOMBMeasurement;
import de.daltalix.lib.iomb.MeasurementCore;
import de.daltalix.lib.iomb.Reporter;
import de.daltalix.lib.iomb.measurements.common.MultiIdentifierBuilder;
import de.daltalix.lib.iomb.measurements.common.network.NetworkMonitor;
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup;
import de.daltalix.lib.iomb.measurements.iomb.config.IOMBConfig;
import de.daltalix.lib.iomb.measurements.iomb.config.SharedConfig;
import de.daltalix.lib.iomb.measurements.iomb.processor.IOMBProcessor;
import dagger.internal.Factory;
import javax.inject.Provider;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.Set;

public final class MeasurementProcessorFactory implements Factory<IOMBMeasurement> {
    private final Provider<IOMBSetup> setupProvider;
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<IOMBConfig> configProvider;
    private final Provider<SharedConfig> sharedConfigProvider;
    private final Provider<MeasurementCore> measurementCoreProvider;
    private final Provider<IOMBProcessor> processorProvider;
    private final Provider<NetworkMonitor> monitorProvider;
    private final Provider<MultiIdentifierBuilder> builderProvider;
    private final Provider<Set> setProvider;
    private final Provider<Reporter> reporterProvider;

    /**
     * Only the providers are kept, so nothing downstream, such as the processor or the
     * MeasurementCore, is built until get runs. The order here must match create, the field
     * assignments and newMeasurement.
     */
    public MeasurementProcessorFactory(Provider<IOMBSetup> provider, Provider<Scheduler> provider2,
            Provider<IOMBConfig> provider3, Provider<SharedConfig> provider4, Provider<MeasurementCore> provider5,
            Provider<IOMBProcessor> provider6, Provider<NetworkMonitor> provider7,
            Provider<MultiIdentifierBuilder> provider8, Provider<Set> provider9,
            Provider<Reporter> provider10) {
        this.setupProvider = provider;
        this.schedulerProvider = provider2;
        this.configProvider = provider3;
        this.sharedConfigProvider = provider4;
        this.measurementCoreProvider = provider5;
        this.processorProvider = provider6;
        this.monitorProvider = provider7;
        this.builderProvider = provider8;
        this.setProvider = provider9;
        this.reporterProvider = provider10;
    }

    /**
     * Arguments go unchanged into the IOMBMeasurement constructor, in its order. The Set parameter
     * is raw, so the compiler does not check its element type; the provider must supply elements
     * of the type IOMBMeasurement expects.
     */
    public static IOMBMeasurement newMeasurement(IOMBSetup iOMBSetup, Scheduler scheduler, IOMBConfig iOMBConfig,
            SharedConfig sharedConfig, MeasurementCore measurementCore, IOMBProcessor iOMBProcessor,
            NetworkMonitor networkMonitor, MultiIdentifierBuilder multiIdentifierBuilder, Set set,
            Reporter reporter) {
        return new IOMBMeasurement(iOMBSetup, scheduler, iOMBConfig, sharedConfig, measurementCore, iOMBProcessor,
                networkMonitor, multiIdentifierBuilder, set, reporter);
    }

    public static MeasurementProcessorFactory create(Provider<IOMBSetup> provider, Provider<Scheduler> provider2,
            Provider<IOMBConfig> provider3, Provider<SharedConfig> provider4, Provider<MeasurementCore> provider5,
            Provider<IOMBProcessor> provider6, Provider<NetworkMonitor> provider7,
            Provider<MultiIdentifierBuilder> provider8, Provider<Set> provider9,
            Provider<Reporter> provider10) {
        return new MeasurementProcessorFactory(provider, provider2, provider3, provider4, provider5, provider6,
                provider7, provider8, provider9, provider10);
    }

    @Override // javax.inject.Provider
    public IOMBMeasurement get() {
        // Each call pulls all ten providers afresh and returns a new IOMBMeasurement, with no
        // caching here. Providers are called in declaration order, so building the processor,
        // which itself asks for a Moshi and a CommonMeasurement, happens after the core and before
        // the network monitor.
        return newMeasurement(this.setupProvider.get(), this.schedulerProvider.get(), this.configProvider.get(),
                this.sharedConfigProvider.get(), this.measurementCoreProvider.get(), this.processorProvider.get(),
                this.monitorProvider.get(), this.builderProvider.get(), this.setProvider.get(),
                this.reporterProvider.get());
    }
}
