/*
 * Provides a NetworkMonitor built from a Context and a Scheduler. Both are taken from their
 * providers on each get, and the static helpers build either the monitor or the factory.
 */
package app.measurement;

import android.content.Context;

import de.daltalix.lib.iomb.measurements.common.network.NetworkMonitor;
import dagger.internal.Factory;
import javax.inject.Provider;
import io.reactivex.rxjava3.core.Scheduler;

public final class NetworkMonitorFactory implements Factory<NetworkMonitor> {
    private final Provider<Context> contextProvider;
    private final Provider<Scheduler> schedulerProvider;

    public NetworkMonitorFactory(Provider<Context> provider, Provider<Scheduler> provider2) {
        this.contextProvider = provider;
        this.schedulerProvider = provider2;
    }

    @Override // javax.inject.Provider
    public NetworkMonitor get() {
        // The context is read before the scheduler, and nothing is cached, so each call creates a
        // separate NetworkMonitor.
        return newNetworkMonitor(this.contextProvider.get(), this.schedulerProvider.get());
    }

    public static NetworkMonitor newNetworkMonitor(Context context, Scheduler scheduler) {
        return new NetworkMonitor(context, scheduler);
    }

    public static NetworkMonitorFactory create(Provider<Context> provider, Provider<Scheduler> provider2) {
        return new NetworkMonitorFactory(provider, provider2);
    }
}
