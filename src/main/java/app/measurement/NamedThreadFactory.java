/*
 * Names each new thread from a fixed prefix and a counter that starts at 1. Because the counter is
 * an AtomicLong, names stay unique when threads are created concurrently.
 */
package app.measurement;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

public final class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final AtomicLong counter;

    public NamedThreadFactory(String str) {
        Intrinsics.checkNotNullParameter(str, "threadPrefix");
        this.prefix = str;
        this.counter = new AtomicLong(1L);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        Thread thread = new Thread(runnable);
        String name;
        // A prefix containing "%d" is used as a format for the thread number
        if (StringsKt.contains(this.prefix, "%d", false)) {
            StringCompanionObject companionObject = StringCompanionObject.INSTANCE;
            // getAndIncrement returns the old value, so with prefix "pool-%d" the first thread is
            // pool-1 and the third is pool-3. Locale.ROOT keeps the digits independent of the
            // device locale.
            name = String.format(Locale.ROOT, this.prefix, Arrays.copyOf(new Object[]{Long.valueOf(this.counter.getAndIncrement())}, 1));
            Intrinsics.checkNotNullExpressionValue(name, "format(locale, format, *args)");
        } else {
            // Without %d, the number follows a dash; for example, prefix IOL:Core gives
            // IOL:Core-1.
            name = this.prefix + "-" + this.counter.getAndIncrement();
        }
        thread.setName(name);
        return thread;
    }
}
