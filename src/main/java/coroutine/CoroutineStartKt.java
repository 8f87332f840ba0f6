/*
 * Starts a coroutine for the block f with a receiver. The continuation from b_2.a is passed
 * through b_2.b, then resumed once with k_2.a(wd.p_2.a). That resume is called directly on the
 * calling thread.
 */
package coroutine;

import be.b_2;

import je.p_2;

import ke.o_2;

import wd.k_2;

/**
 * Creates a coroutine for the block with the given receiver and resumes it at once;
 * the [completion] continuation receives its outcome.
 */
public abstract class CoroutineStartKt {

    public static final void startCoroutine(p_2 f, Object receiver, Continuation completion) {
        o_2.f(f, "<this>");
        o_2.f(completion, "completion");
        Continuation c = b_2.b(b_2.a(f, receiver, completion));
        k_2.a_2 companion = k_2.s;
        c.resumeWith(k_2.a(wd.p_2.a));
    }
}
