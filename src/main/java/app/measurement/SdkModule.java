/*
 * Supplies core SDK dependencies: a LifecycleOwner attached to the given context, a Moshi instance
 * with the SDK's serialization adapters, and a Scheduler built by SchedulerFactory.
 */
package app.measurement;

import android.content.Context;

import de.daltalix.lib.iomb.AppLifecycleOwner;
import de.daltalix.lib.iomb.measurements.Measurement;
import de.daltalix.lib.iomb.util.serialization.HashingTypeAdapter;
import de.daltalix.lib.iomb.util.serialization.InstantAdapter;
import de.daltalix.lib.iomb.util.serialization.UUIDAdapter;
import androidx.lifecycle.LifecycleOwner;
import com.squareup.moshi.Moshi;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.rxjava3.core.Scheduler;

public final class SdkModule {
    public final LifecycleOwner provideLifecycleOwner(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Each call creates and attaches a separate AppLifecycleOwner, so callers who need one
        // shared owner must call this only once.
        AppLifecycleOwner appLifecycleOwner = new AppLifecycleOwner();
        appLifecycleOwner.attach(context);
        return appLifecycleOwner;
    }

    public final Moshi provideConfig() {
        // Adapters go in the order shown. Moshi tries earlier registrations first when more than
        // one can handle a type.
        Moshi moshi = new Moshi.Builder().add(InstantAdapter.INSTANCE).add(Measurement.Setup.Companion.adapterFactory())
                .add(HashingTypeAdapter.INSTANCE).add(UUIDAdapter.INSTANCE).build();
        Intrinsics.checkNotNullExpressionValue(moshi, "Builder()\n        .add(I\u2026Adapter)\n        .build()");
        return moshi;
    }

    public final Scheduler provideScheduler() {
        // This gives two threads named IOL:Core-1 and IOL:Core-2, following NamedThreadFactory's
        // dash numbering.
        return SchedulerFactory.INSTANCE.createScheduler(2, "IOL:Core");
    }
}
