/*
 * Provides an AutoAppLifecycleTracker built from a Scheduler and a LifecycleOwner, both taken from
 * their providers on each get. The static helpers build either the tracker directly or the
 * factory.
 */
package app.measurement;

import androidx.lifecycle.LifecycleOwner;
import de.daltalix.lib.iomb.plugins.AutoAppLifecycleTracker;
import dagger.internal.Factory;
import javax.inject.Provider;
import io.reactivex.rxjava3.core.Scheduler;

public final class LifecycleTrackerFactory implements Factory<AutoAppLifecycleTracker> {
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<LifecycleOwner> lifecycleOwnerProvider;

    public LifecycleTrackerFactory(Provider<Scheduler> provider, Provider<LifecycleOwner> provider2) {
        this.schedulerProvider = provider;
        this.lifecycleOwnerProvider = provider2;
    }

    @Override // javax.inject.Provider
    public AutoAppLifecycleTracker get() {
        // The scheduler is read before the owner, and nothing is cached, so every call creates
        // another tracker. Trackers share an owner only when the owner's provider returns the same
        // instance.
        return newTracker(this.schedulerProvider.get(), this.lifecycleOwnerProvider.get());
    }

    public static AutoAppLifecycleTracker newTracker(Scheduler scheduler, LifecycleOwner lifecycleOwner) {
        return new AutoAppLifecycleTracker(scheduler, lifecycleOwner);
    }

    public static LifecycleTrackerFactory create(Provider<Scheduler> provider, Provider<LifecycleOwner> provider2) {
        return new LifecycleTrackerFactory(provider, provider2);
    }
}
