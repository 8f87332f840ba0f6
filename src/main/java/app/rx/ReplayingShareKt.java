/*
 * Entry points that pick ReplayingShareTransformer.withDefault when a default is given and empty()
 * otherwise.
 */
package app.rx;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.core.Observable;

public abstract class ReplayingShareKt {
  public static final Observable replayingShare(Observable $receiver, Object defaultValue) {
    Intrinsics.checkNotNullParameter($receiver, "$receiver");
    Observable sourcecompose = $receiver
        .compose(defaultValue != null ? ReplayingShareTransformer.withDefault(defaultValue) : ReplayingShareTransformer.empty());
    Intrinsics.checkNotNullExpressionValue(sourcecompose, "compose(\n      if (defau\u2026ngShare.instance<T>()\n  )");
    return sourcecompose;
  }

  public static Observable replayingShareWithDefaults(final Observable source, Object obj,
      int mask, Object marker) {
    // A non-null marker is rejected, because that form of call is not supported.
    if (marker != null) {
      throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: replayingShare");
    }
    // When the lowest mask bit is set, the default argument applies, so obj becomes null and the
    // empty transformer is chosen.
    if ((mask & 1) != 0) {
      obj = null;
    }
    return replayingShare(source, obj);
  }
}
