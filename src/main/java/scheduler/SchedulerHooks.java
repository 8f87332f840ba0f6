/*
 * Static hooks that let optional handler functions replace schedulers. Both handler fields are
 * volatile and stay null unless assigned, and with null handlers each hook passes its input
 * straight through. initScheduler resolves a Callable into an Scheduler. onScheduler maps an existing
 * Scheduler through schedulerHandler.
 */
package scheduler;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.Callable;

public abstract class SchedulerHooks {
    private static volatile Function initHandler;
    private static volatile Function schedulerHandler;

    static Object applyHandler(Function f, Object value) {
        try {
            // Any Throwable from the handler, checked or not, is rethrown as whatever Exceptions.propagate
            // returns.
            return f.apply(value);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    static Scheduler applyCallableHandler(Function f, Callable s) {

        // The handler receives the Callable itself, not its result, and must produce the
        // scheduler. A null result is rejected.
        Scheduler scheduler = (Scheduler) applyHandler(f, s);
        if (scheduler == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return scheduler;

    }

    static Scheduler callDirect(Callable s) {
        try {
            // The null check sits inside the try, so that NullPointerException is also passed
            // through Exceptions.propagate before it propagates.
            Scheduler scheduler = (Scheduler) s.call();
            if (scheduler == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return scheduler;
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    public static Scheduler initScheduler(Callable scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        } else {
            Function f = initHandler;
            // The handler is read into a local once, so a concurrent change between the check and
            // the call cannot switch handlers midway.
            return f == null ? callDirect(scheduler) : applyCallableHandler(f, scheduler);
        }
    }

    public static Scheduler onScheduler(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        } else {
            Function f = schedulerHandler;
            // The handler's result is cast and returned without a null check, unlike
            // initScheduler.
            return f == null ? scheduler : (Scheduler) applyHandler(f, scheduler);
        }
    }

}
