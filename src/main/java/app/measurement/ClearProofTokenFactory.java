/*
 * Provides a ClearProofToken built from a Scheduler, a LifecycleOwner and a Reporter, all read
 * from their providers when get runs. The static helpers build either the token directly or the
 * factory.
 */
package app.measurement;

import androidx.lifecycle.LifecycleOwner;
import de.daltalix.lib.iomb.Reporter;
import de.daltalix.lib.iomb.plugins.ClearProofToken;
import dagger.internal.Factory;
import javax.inject.Provider;
import io.reactivex.rxjava3.core.Scheduler;

public final class ClearProofTokenFactory implements Factory<ClearProofToken> {
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<LifecycleOwner> lifecycleOwnerProvider;
    private final Provider<Reporter> reporterProvider;

    public ClearProofTokenFactory(Provider<Scheduler> provider, Provider<LifecycleOwner> provider2,
            Provider<Reporter> provider3) {
        this.schedulerProvider = provider;
        this.lifecycleOwnerProvider = provider2;
        this.reporterProvider = provider3;
    }

    @Override // javax.inject.Provider
    public ClearProofToken get() {
        // The providers are called in constructor order, scheduler then lifecycle owner then
        // reporter, and nothing is cached, so each call makes a new ClearProofToken. Any sharing
        // of the lifecycle owner comes from its provider.
        return newClearProofToken(this.schedulerProvider.get(), this.lifecycleOwnerProvider.get(),
                this.reporterProvider.get());
    }

    public static ClearProofToken newClearProofToken(Scheduler scheduler, LifecycleOwner lifecycleOwner,
            Reporter reporter) {
        // Arguments pass straight through in the ClearProofToken constructor's order.
        return new ClearProofToken(scheduler, lifecycleOwner, reporter);
    }

    public static ClearProofTokenFactory create(Provider<Scheduler> provider, Provider<LifecycleOwner> provider2,
            Provider<Reporter> provider3) {
        return new ClearProofTokenFactory(provider, provider2, provider3);
    }
}
