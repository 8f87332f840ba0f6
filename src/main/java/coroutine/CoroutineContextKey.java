/*
 * Key that records a base key and a safeCast function so an element can be matched by its own key
 * or by a shared top key. Chained keys collapse to a single root key at construction time.
 */
package coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineContextKey implements CoroutineContext.Key {

    private final Function1 safeCast;

    private final CoroutineContext.Key topKey;

    /**
     * Constructs a new Key for a [CoroutineContext.Element] with a given [baseKey]
     * from a subsystem that this [safeCast]s to this element type.
     */
    public CoroutineContextKey(CoroutineContext.Key baseKey, Function1 safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Taking the base key's own topKey flattens chains. If A is built on root R, and B is
        // built on A, then B's topKey is R, not A, so isKey(R) holds for both.
        this.topKey = baseKey instanceof CoroutineContextKey ? ((CoroutineContextKey) baseKey).topKey : baseKey;
    }

    /**
     * Checks if this key belongs to a part of the [Element] hierarchy with [key] as its top-most key.
     */
    public final boolean isKey(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || this.topKey == key;
    }

    /**
     * Tries to cast an [element] that belongs to a part of the [Element] hierarchy with this key as its top-most key.
     */
    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // The result of safeCast.invoke is cast and returned as is, so it is null whenever safeCast
        // yields null.
        return (CoroutineContext.Element) this.safeCast.invoke(element);
    }
}
