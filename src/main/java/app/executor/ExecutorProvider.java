/*
 * Hands out a process-wide ExecutorFactory through getProvider. The delegate starts as the DEFAULT
 * instance and is volatile, so any thread reads the current value without locking.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorProvider {
    private static final ExecutorFactory DEFAULT = new DefaultExecutorProvider();
    private static volatile ExecutorFactory delegate = DEFAULT;

    public static ExecutorFactory getProvider() {
        return delegate;
    }

    private static class DefaultExecutorProvider implements ExecutorFactory {
        @Override
        public ExecutorService newExecutorService(ThreadFactory factory, ExecutorOptions options) {
            // A pool of one thread runs tasks one at a time, in the order they were submitted,
            // behind an unbounded queue.
            return newFixedExecutor(1, factory, options);
        }

        public ExecutorService newFixedExecutor(int size, ThreadFactory factory, ExecutorOptions options) {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
            // Core threads may time out, so after 60 idle seconds the pool holds no threads. The
            // unconfigurable wrapper keeps callers from resizing the pool.
            executor.allowCoreThreadTimeOut(true);
            return Executors.unconfigurableExecutorService(executor);
        }
    }
}
