/*
 * Provides a Moshi instance by calling SdkModule.provideConfig on every get, so each call returns
 * a newly built instance that is passed through Preconditions.checkNotNullFromProvides before being returned.
 */
package app.measurement;

import com.squareup.moshi.Moshi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SetupProvider implements Factory<Moshi> {
    private final SdkModule factory;

    public SetupProvider(SdkModule module) {
        this.factory = module;
    }

    @Override // javax.inject.Provider
    public Moshi get() {
        return provideSetup(this.factory);
    }

    public static SetupProvider create(SdkModule module) {
        return new SetupProvider(module);
    }

    public static Moshi provideSetup(SdkModule module) {
        return (Moshi) Preconditions.checkNotNullFromProvides(module.provideConfig());
    }
}
