package reactive;

import disposable.Subscription;

public interface Subscriber {
    void onComplete();
    void onSubscribe(Subscription s);
    void onError(Throwable throwable);
}
