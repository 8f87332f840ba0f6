/*
 * Singleton g_2 that holds no elements and acts as an identity. z0 returns itself, I0 returns its
 * argument unchanged, D returns initial without calling the operation, and h returns null. The
 * constructor is private, and hashCode is fixed at 0 to match the single instance.
 */
package coroutine;

import java.io.Serializable;

import je.p_2;

import ke.o_2;

public final class EmptyCoroutineContext implements g_2, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public g_2 z0(c_2 key) {
        o_2.f(key, "key");
        return this;
    }

    @Override
    public g_2 I0(g_2 context) {
        o_2.f(context, "context");
        // Combining with this context adds nothing, so the other context is returned itself.
        return context;
    }

    @Override
    public Object D(Object initial, p_2 operation) {
        o_2.f(operation, "operation");
        // There are no elements to fold over, so the operation is never called.
        return initial;
    }


    @Override
    public b_2 h(c_2 key) {
        o_2.f(key, "key");
        return null;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public int hashCode() {
        return 0;
    }

    private EmptyCoroutineContext() {}
}
