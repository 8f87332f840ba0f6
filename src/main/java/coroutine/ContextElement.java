/*
 * Base for g_2.b_2 elements that carry one fixed key given at construction. Every other interface
 * method delegates to the matching static helper in g_2.b_2.a_2, passing this element, so
 * subclasses need only supply the key.
 */
package coroutine;

import je.p_2;

import ke.o_2;

public abstract class ContextElement implements g_2.b_2 {
    private final g_2.c_2 key;

    public ContextElement(g_2.c_2 key) {
        o_2.f(key, "key");
        this.key = key;
    }

    @Override
    public g_2.c_2 getKey() {
        return this.key;
    }

    @Override
    public Object D(Object initial, p_2 operation) {
        return g_2.b_2.a_2.a(this, initial, operation);
    }

    @Override
    public g_2.b_2 h(g_2.c_2 key) {
        return g_2.b_2.a_2.b(this, key);
    }

    @Override
    public g_2 I0(g_2 context) {
        return g_2.b_2.a_2.d(this, context);
    }

    @Override
    public g_2 z0(g_2.c_2 key) {
        return g_2.b_2.a_2.c(this, key);
    }
}
