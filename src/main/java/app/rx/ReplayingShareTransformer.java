/*
 * Makes a shared source that first hands each new observer the most recent value. a() wires a
 * fresh ReplayState into the source through r(...).O(). Every observer that subscribes to the
 * returned ReplayingObservable is wrapped in a ReplayObserver, which reads that state at
 * subscription time.
 */
package app.rx;

import xc.i_2;
import xc.m_2;
import xc.n_2;

public final class ReplayingShareTransformer implements m_2 {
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

  @Override public i_2 a(i_2 source) {
    // A new ReplayState on each call keeps the cached value of each transformed source separate.
    ReplayState replayState = new ReplayState(defaultValue);
    i_2 sharedSource = source.r(replayState).O();
    return new ReplayingObservable(sharedSource, replayState);
  }

  static final class ReplayingObservable extends i_2 {
    private final i_2 source;
    private final ReplayState replayState;

    ReplayingObservable(i_2 source, ReplayState replayState) {
      this.source = source;
      this.replayState = replayState;
    }

    @Override protected void U(n_2 observer) {
      source.e(new ReplayObserver(observer, replayState));
    }
  }

  static final class ReplayState implements n_2, wf.b_2 {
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

    @Override public void f(wf.c_2 subscription) {
    }

    @Override public void d(yc.c_2 disposable) {
    }

    @Override public void c(Object value) {
      latest = value;
    }

    @Override public void onError(Throwable e) {
      // After an error or completion the cache falls back to the default, so later subscribers
      // never see a value from the finished run.
      latest = defaultValue;
    }

    @Override public void a() {
      latest = defaultValue;
    }
  }

  static final class ReplayObserver implements n_2 {
    private final n_2 downstream;
    private final ReplayState replayState;

    ReplayObserver(n_2 downstream, ReplayState replayState) {
      this.downstream = downstream;
      this.replayState = replayState;
    }

    @Override public void d(yc.c_2 disposable) {
      downstream.d(disposable);
      Object latest = replayState.latest;
      // The cached value goes out only after the disposable has been forwarded, and only if the
      // observer has not already disposed it.
      if (latest != null && !disposable.h()) {
        downstream.c(latest);
      }
    }

    @Override public void c(Object value) {
      downstream.c(value);
    }

    @Override public void onError(Throwable e) {
      downstream.onError(e);
    }

    @Override public void a() {
      downstream.a();
    }
  }
}
