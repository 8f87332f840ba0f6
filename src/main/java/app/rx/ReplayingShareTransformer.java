/*
 * Makes a shared source that first hands each new observer the most recent value. a() wires a
 * fresh ReplayState into the source through r(...).O(). Every observer that subscribes to the
 * returned ReplayingObservable is wrapped in a ReplayObserver, which reads that state at
 * subscription time.
 */
package app.rx;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public final class ReplayingShareTransformer implements ObservableTransformer {
  /**
   * Shared instance with a null default: nothing is replayed until the first value arrives.
   */
  private static final ReplayingShareTransformer EMPTY = new ReplayingShareTransformer(null);

  private final Object defaultValue;

  private ReplayingShareTransformer(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public static ReplayingShareTransformer withDefault(Object defaultValue) {
    // Null is rejected because a null in latest means there is nothing to replay.
    if (defaultValue == null) throw new NullPointerException("defaultValue == null");
    return new ReplayingShareTransformer(defaultValue);
  }

  public static ReplayingShareTransformer empty() {
    return EMPTY;
  }

  @Override public Observable apply(Observable source) {
    // A new ReplayState on each call keeps the cached value of each transformed source separate.
    ReplayState replayState = new ReplayState(defaultValue);
    Observable sharedSource = source.doOnEach(replayState).share();
    return new ReplayingObservable(sharedSource, replayState);
  }

  static final class ReplayingObservable extends Observable {
    private final Observable source;
    private final ReplayState replayState;

    ReplayingObservable(Observable source, ReplayState replayState) {
      this.source = source;
      this.replayState = replayState;
    }

    @Override protected void subscribeActual(Observer observer) {
      source.subscribe(new ReplayObserver(observer, replayState));
    }
  }

  static final class ReplayState implements Observer, Subscriber {
    private final Object defaultValue;
    /**
     * Volatile because it is written as values arrive and read when another observer subscribes,
     * possibly on a different thread.
     */
    volatile Object latest;

    ReplayState(Object defaultValue) {
      this.defaultValue = defaultValue;
      this.latest = defaultValue;
    }

    @Override public void onSubscribe(Subscription subscription) {
    }

    @Override public void onSubscribe(Disposable disposable) {
    }

    @Override public void onNext(Object value) {
      latest = value;
    }

    @Override public void onError(Throwable e) {
      // After an error or completion the cache falls back to the default, so later subscribers
      // never see a value from the finished run.
      latest = defaultValue;
    }

    @Override public void onComplete() {
      latest = defaultValue;
    }
  }

  static final class ReplayObserver implements Observer {
    private final Observer downstream;
    private final ReplayState replayState;

    ReplayObserver(Observer downstream, ReplayState replayState) {
      this.downstream = downstream;
      this.replayState = replayState;
    }

    @Override public void onSubscribe(Disposable disposable) {
      downstream.onSubscribe(disposable);
      Object latest = replayState.latest;
      // The cached value goes out only after the disposable has been forwarded, and only if the
      // observer has not already disposed it.
      if (latest != null && !disposable.isDisposed()) {
        downstream.onNext(latest);
      }
    }

    @Override public void onNext(Object value) {
      downstream.onNext(value);
    }

    @Override public void onError(Throwable e) {
      downstream.onError(e);
    }

    @Override public void onComplete() {
      downstream.onComplete();
    }
  }
}
