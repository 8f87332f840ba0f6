/*
 * Key that records a base key and a safeCast function so an element can be matched by its own key
 * or by a shared top key. Chained keys collapse to a single root key at construction time.
 */
package coroutine;

import je.l_2;

import ke.o_2;

public abstract class CoroutineContextKey implements g_2.c_2 {

    private final l_2 safeCast;

    private final g_2.c_2 topKey;

    /**
     * Constructs a new Key for a [CoroutineContext.Element] with a given [baseKey]
     * from a subsystem that this [safeCast]s to this element type.
     */
    public CoroutineContextKey(g_2.c_2 baseKey, l_2 safeCast) {
        o_2.f(baseKey, "baseKey");
        o_2.f(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Taking the base key's own topKey flattens chains. If A is built on root R, and B is
        // built on A, then B's topKey is R, not A, so isKey(R) holds for both.
        this.topKey = baseKey instanceof CoroutineContextKey ? ((CoroutineContextKey) baseKey).topKey : baseKey;
    }

    /**
     * Checks if this key belongs to a part of the [Element] hierarchy with [key] as its top-most key.
     */
    public final boolean isKey(g_2.c_2 key) {
        o_2.f(key, "key");
        return key == this || this.topKey == key;
    }

    /**
     * Tries to cast an [element] that belongs to a part of the [Element] hierarchy with this key as its top-most key.
     */
    public final g_2.b_2 tryCast(g_2.b_2 element) {
        o_2.f(element, "element");
        // The result of safeCast.m is cast and returned as is, so it is null whenever safeCast
        // yields null.
        return (g_2.b_2) this.safeCast.m(element);
    }
}
