/*
 * Answers true when its two arguments differ under Intrinsics.areEqual. As the default check for
 * filterEqualPairs, it passes a value only when it changed from the one before it.
 */
package app.measurement;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DefaultEqualityCheck extends Lambda<Boolean> implements Function2<Object, Object, Boolean> {
    public static final DefaultEqualityCheck INSTANCE = new DefaultEqualityCheck();

    DefaultEqualityCheck() {
        super(2);
    }

    @Override
    public final Boolean invoke(Object previous, Object current) {
        Intrinsics.checkNotNullParameter(previous, "previous");
        Intrinsics.checkNotNullParameter(current, "current");
        return Boolean.valueOf(!Intrinsics.areEqual(previous, current));
    }
}
