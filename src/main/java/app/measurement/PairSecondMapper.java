/*
 * Maps a Pair to its second component. filterEqualPairs uses it to turn the (previous, current)
 * pairs it keeps back into current values.
 */
package app.measurement;

import io.reactivex.rxjava3.functions.Function;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

final class PairSecondMapper implements Function<Pair<Object, Object>, Object> {
    public static final PairSecondMapper INSTANCE = new PairSecondMapper();

    @Override
    public final Object apply(Pair<Object, Object> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getSecond();
    }
}
