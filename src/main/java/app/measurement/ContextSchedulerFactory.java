/*
 * Provides a Storage built from a Context and a Scheduler, both read from their providers on each
 * get. The static helpers create either the factory or a Storage directly.
 */
package app.measurement;

import android.content.Context;

import de.daltalix.lib.iomb.Storage;
import dagger.internal.Factory;
import javax.inject.Provider;
import io.reactivex.rxjava3.core.Scheduler;

public final class ContextSchedulerFactory implements Factory<Storage> {
    private final Provider<Context> contextProvider;
    private final Provider<Scheduler> schedulerProvider;

    public ContextSchedulerFactory(Provider<Context> provider, Provider<Scheduler> provider2) {
        this.contextProvider = provider;
        this.schedulerProvider = provider2;
    }

    public static Storage newStorage(Context context, Scheduler scheduler) {
        return new Storage(context, scheduler);
    }

    public static ContextSchedulerFactory create(Provider<Context> provider, Provider<Scheduler> provider2) {
        return new ContextSchedulerFactory(provider, provider2);
    }

    @Override // javax.inject.Provider
    public Storage get() {
        // The context is read before the scheduler, and no result is cached, so each call returns
        // a new Storage.
        return newStorage(this.contextProvider.get(), this.schedulerProvider.get());
    }
}
