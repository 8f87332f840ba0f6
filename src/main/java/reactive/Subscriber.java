/*
 * Subscriber callbacks for subscription start, completion and error, using Reactive Streams'
 * Subscription.
 */
package reactive;

import org.reactivestreams.Subscription;

public interface Subscriber {
    void onComplete();
    void onSubscribe(Subscription s);
    void onError(Throwable throwable);
}
