/*
 * Provides a MeasurementCore built from a Measurement.Setup and a Moshi instance, each pulled from
 * its own provider when get runs. The static helpers build either a core or the factory directly.
 */
package app.measurement;

import de.daltalix.lib.iomb.MeasurementCore;
import de.daltalix.lib.iomb.measurements.Measurement;
import com.squareup.moshi.Moshi;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class MeasurementFactory implements Factory<MeasurementCore> {
    private final Provider<Measurement.Setup> setupProvider;
    private final Provider<Moshi> dataProvider;

    public MeasurementFactory(Provider<Measurement.Setup> provider, Provider<Moshi> provider2) {
        this.setupProvider = provider;
        this.dataProvider = provider2;
    }

    public static MeasurementCore newMeasurement(Measurement.Setup setup, Moshi moshi) {
        return new MeasurementCore(setup, moshi);
    }

    public static MeasurementFactory create(Provider<Measurement.Setup> provider, Provider<Moshi> provider2) {
        return new MeasurementFactory(provider, provider2);
    }

    @Override // javax.inject.Provider
    public MeasurementCore get() {
        // Nothing is cached here, so two calls return two separate cores.
        return newMeasurement(this.setupProvider.get(), this.dataProvider.get());
    }
}
