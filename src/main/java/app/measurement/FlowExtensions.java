/*
 * Stream helpers over Observable. pairwisePrevious feeds a seed Pair(null, null) and PairAccumulator into
 * the stream to build (previous, current) pairs, and filterEqualPairs tests those pairs with a
 * two-argument check and maps survivors back through PairSecondMapper. filterEqualPairsDefault
 * picks DefaultEqualityCheck from a bit mask.
 */
package app.measurement;

import io.reactivex.rxjava3.functions.Predicate;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Observable;

public abstract class FlowExtensions {
    public static Observable filterEqualPairsDefault(Observable source, Function2 function2, int mask, Object marker) {
        // Bit 0 marks an omitted check. Mask 1 installs DefaultEqualityCheck, mask 0 keeps the
        // given function, and other bits are not looked at.
        if ((mask & 1) != 0) {
            function2 = DefaultEqualityCheck.INSTANCE;
        }
        return filterEqualPairs(source, function2);
    }

    public static final Single takeFirstSingle(Observable source) {
        Intrinsics.checkNotNullParameter(source, "<this>");
        Single single = source.take(1L).singleOrError();
        Intrinsics.checkNotNullExpressionValue(single, "take(1).singleOrError()");
        return single;
    }

    // Emits each element paired with the element before it
    public static final Observable pairwisePrevious(Observable source) {
        Intrinsics.checkNotNullParameter(source, "<this>");
        // Starting from the seed (null, null), PairAccumulator turns elements a then b into (null,
        // a) and then (a, b). IdentityMapper passes each pair on unchanged.
        Observable pairs = source.scan(new Pair(null, null), PairAccumulator.INSTANCE).skip(1L)
                .map(IdentityMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(pairs, "this.scan(Pair<T?, T?>(n\u2026<T?, T>\n                }");
        return pairs;
    }

    // Drops elements for which check(previous, current) is false; the first element always passes
    public static final Observable filterEqualPairs(Observable source, Function2 check) {
        Intrinsics.checkNotNullParameter(source, "<this>");
        Intrinsics.checkNotNullParameter(check, "check");
        Observable filtered = pairwisePrevious(source).filter(new Predicate<Pair<Object, Object>>() {
            @Override
            public boolean test(Pair<Object, Object> pair) {
                Intrinsics.checkNotNullParameter(pair, "<name for destructuring parameter 0>");
                Object previous = pair.component1();
                Object current = pair.component2();
                // A null previous comes from the seed, in the first pair, so the first element
                // skips check. With DefaultEqualityCheck, the input a, a, b gets the answers true,
                // false, true.
                if (previous != null) {
                    return ((Boolean) check.invoke(previous, current)).booleanValue();
                }
                return true;
            }
        }).map(PairSecondMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(filtered, "filterEqual");
        return filtered;
    }
}
