/*
 * Static hooks that let optional handler functions replace schedulers. Both handler fields are
 * volatile and stay null unless assigned, and with null handlers each hook passes its input
 * straight through. initScheduler resolves a Callable into an r_2. onScheduler maps an existing
 * r_2 through schedulerHandler.
 */
package scheduler;

import fc.e_2;

import java.util.concurrent.Callable;

import reactive.r_2;

public abstract class SchedulerHooks {
    private static volatile e_2 initHandler;
    private static volatile e_2 schedulerHandler;

    static Object applyHandler(e_2 f, Object value) {
        try {
            // Any Throwable from the handler, checked or not, is rethrown as whatever dc.a_2.a
            // returns.
            return f.apply(value);
        } catch (Throwable e) {
            throw dc.a_2.a(e);
        }
    }

    static r_2 applyCallableHandler(e_2 f, Callable s) {

        // The handler receives the Callable itself, not its result, and must produce the
        // scheduler. A null result is rejected.
        r_2 scheduler = (r_2) applyHandler(f, s);
        if (scheduler == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return scheduler;

    }

    static r_2 callDirect(Callable s) {
        try {
            // The null check sits inside the try, so that NullPointerException is also passed
            // through dc.a_2.a before it propagates.
            r_2 scheduler = (r_2) s.call();
            if (scheduler == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return scheduler;
        } catch (Throwable e) {
            throw dc.a_2.a(e);
        }
    }

    public static r_2 initScheduler(Callable scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        } else {
            e_2 f = initHandler;
            // The handler is read into a local once, so a concurrent change between the check and
            // the call cannot switch handlers midway.
            return f == null ? callDirect(scheduler) : applyCallableHandler(f, scheduler);
        }
    }

    public static r_2 onScheduler(r_2 scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        } else {
            e_2 f = schedulerHandler;
            // The handler's result is cast and returned without a null check, unlike
            // initScheduler.
            return f == null ? scheduler : (r_2) applyHandler(f, scheduler);
        }
    }

}
