/*
 * Returns its Pair argument unchanged; pairwisePrevious uses it as a mapping step, so each pair
 * passes on exactly as it was built.
 */
package app.measurement;

import io.reactivex.rxjava3.functions.Function;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

final class IdentityMapper implements Function<Pair<Object, Object>, Pair<Object, Object>> {
    public static final IdentityMapper INSTANCE = new IdentityMapper();

    @Override
    public final Pair<Object, Object> apply(Pair<Object, Object> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it;
    }
}
