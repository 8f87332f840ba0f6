/*
 * Receives a result through resumeWith and exposes its g_2 context.
 */
package coroutine;

public interface Continuation<T> {
    g_2 getContext();

    void resumeWith(Object result);
}
