/*
 * Accumulator step for pairwisePrevious. From the last pair and a new element it returns (last
 * second, new), so (a, b) followed by c gives (b, c).
 */
package app.measurement;

import io.reactivex.rxjava3.functions.BiFunction;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

final class PairAccumulator implements BiFunction<Pair<Object, Object>, Object, Pair<Object, Object>> {
    public static final PairAccumulator INSTANCE = new PairAccumulator();

    @Override
    public final Pair<Object, Object> apply(Pair<Object, Object> previous, Object current) {
        Intrinsics.checkNotNullParameter(previous, "previous");
        Intrinsics.checkNotNullParameter(current, "current");
        return new Pair<>(previous.getSecond(), current);
    }
}
