/*
 * Starts a coroutine for the block f with a receiver. The continuation from createCoroutineUnintercepted is passed
 * through intercepted, then resumed once with Result.success(Unit). That resume is called directly on the
 * calling thread.
 */
package coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Creates a coroutine for the block with the given receiver and resumes it at once;
 * the [completion] continuation receives its outcome.
 */
public abstract class CoroutineStartKt {

    public static final void startCoroutine(Function2 f, Object receiver, Continuation completion) {
        Intrinsics.checkNotNullParameter(f, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Continuation c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(f, receiver, completion));
        c.resumeWith(Unit.INSTANCE); // Result.success(Unit): a successful Result is the value itself
    }
}
