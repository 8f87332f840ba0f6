package androidx.media;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a browse result as the media-browser framework hands one to onLoadChildren (its constructor is
 * package-private), which keeps what the service sends, whether at once or later (detached).
 */
public final class CollectingResult<T> extends MediaBrowserServiceCompat.Result<T> {
    private final CountDownLatch sent = new CountDownLatch(1);
    private volatile T items;

    public CollectingResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        items = result;
        sent.countDown();
    }

    /** Whether the result was sent within the time; polls the given step (e.g. idling the main looper) meanwhile. */
    public boolean await(long millis, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step.run();
            if (sent.await(20, TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
        return false;
    }

    public T items() {
        return items;
    }
}
