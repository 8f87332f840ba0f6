/*
 * Builds a Scheduler over a fixed-size thread pool and names the pool's threads after a base name
 * when one is given.
 */
package app.measurement;

import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Scheduler;

public final class SchedulerFactory {
    public static final SchedulerFactory INSTANCE = new SchedulerFactory();

    private SchedulerFactory() {
    }

    public final Scheduler createScheduler(int defaultThreadCount, String threadNameBase) {
        // A null base uses the pool's default thread factory. For example, (2, "IOL:Core") gives
        // threads named IOL:Core-1 and IOL:Core-2.
        Scheduler from = Schedulers.from(threadNameBase != null ? Executors.newFixedThreadPool(defaultThreadCount, new NamedThreadFactory(threadNameBase)) : Executors.newFixedThreadPool(defaultThreadCount));
        Intrinsics.checkNotNullExpressionValue(from, "from(executor)");
        return from;
    }
}
