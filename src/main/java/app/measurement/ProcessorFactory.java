/*
 * Assembles an IOMBProcessor. get calls the seven stored providers, covering setup, scheduling,
 * JSON handling, library info, common measurement, processor settings and reporting, and hands the
 * values to newProcessor, which passes them unchanged to the IOMBProcessor constructor. create is
 * the static way to obtain the factory itself.
 */
package app.measurement;

import de.daltalix.lib.iomb.Reporter;
import de.daltalix.lib.iomb.measurements.Measurement;
import de.daltalix.lib.iomb.measurements.common.CommonMeasurement;
import de.daltalix.lib.iomb.measurements.common.LibraryInfoBuilder;
import de.daltalix.lib.iomb.measurements.iomb.processor.IOMBProcessor;
import de.daltalix.lib.iomb.measurements.iomb.processor.ProcessorSettings;
import com.squareup.moshi.Moshi;
import dagger.internal.Factory;
import javax.inject.Provider;
import io.reactivex.rxjava3.core.Scheduler;

public final class ProcessorFactory implements Factory<IOMBProcessor> {
    private final Provider<Measurement.Setup> setupProvider;
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<Moshi> moshiProvider;
    private final Provider<LibraryInfoBuilder> libraryInfoBuilderProvider;
    private final Provider<CommonMeasurement> commonMeasurementProvider;
    private final Provider<ProcessorSettings> processorSettingsProvider;
    private final Provider<Reporter> reporterProvider;

    /**
     * Only the providers are stored here and none is called, so no dependency is built until get
     * runs. The argument order must stay the same in create, in the constructor and in the field
     * assignments.
     */
    public ProcessorFactory(Provider<Measurement.Setup> provider, Provider<Scheduler> provider2,
            Provider<Moshi> provider3, Provider<LibraryInfoBuilder> provider4,
            Provider<CommonMeasurement> provider5, Provider<ProcessorSettings> provider6, Provider<Reporter> provider7) {
        this.setupProvider = provider;
        this.schedulerProvider = provider2;
        this.moshiProvider = provider3;
        this.libraryInfoBuilderProvider = provider4;
        this.commonMeasurementProvider = provider5;
        this.processorSettingsProvider = provider6;
        this.reporterProvider = provider7;
    }

    /**
     * The parameter order matches the IOMBProcessor constructor exactly; reordering here must be
     * mirrored in get and in create.
     */
    public static IOMBProcessor newProcessor(Measurement.Setup setup, Scheduler scheduler, Moshi moshi,
            LibraryInfoBuilder libraryInfoBuilder, CommonMeasurement commonMeasurement,
            ProcessorSettings processorSettings, Reporter reporter) {
        return new IOMBProcessor(setup, scheduler, moshi, libraryInfoBuilder, commonMeasurement, processorSettings, reporter);
    }

    public static ProcessorFactory create(Provider<Measurement.Setup> provider, Provider<Scheduler> provider2,
            Provider<Moshi> provider3, Provider<LibraryInfoBuilder> provider4,
            Provider<CommonMeasurement> provider5, Provider<ProcessorSettings> provider6, Provider<Reporter> provider7) {
        return new ProcessorFactory(provider, provider2, provider3, provider4, provider5, provider6, provider7);
    }

    @Override // javax.inject.Provider
    public IOMBProcessor get() {
        // The providers are called in constructor order on every call, and nothing is cached, so
        // each call yields a new processor. Whether processors share a CommonMeasurement or
        // Reporter depends only on what those providers return.
        return newProcessor(this.setupProvider.get(), this.schedulerProvider.get(), this.moshiProvider.get(),
                this.libraryInfoBuilderProvider.get(), this.commonMeasurementProvider.get(),
                this.processorSettingsProvider.get(), this.reporterProvider.get());
    }
}
