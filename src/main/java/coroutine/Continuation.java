/*
 * Receives a result through resumeWith and exposes its g_2 context.
 */
package coroutine;

import kotlin.coroutines.CoroutineContext;

public interface Continuation<T> {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
