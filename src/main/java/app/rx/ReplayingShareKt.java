/*
 * Entry points that pick ReplayingShareTransformer.withDefault when a default is given and empty()
 * otherwise.
 */
package app.rx;

import ke.o_2;

import xc.i_2;

public abstract class ReplayingShareKt {
  public static final i_2 replayingShare(i_2 $receiver, Object defaultValue) {
    o_2.g($receiver, "$receiver");
    i_2 sourcecompose = $receiver
        .h(defaultValue != null ? ReplayingShareTransformer.withDefault(defaultValue) : ReplayingShareTransformer.empty());
    o_2.b(sourcecompose, "compose(\n      if (defau\u2026ngShare.instance<T>()\n  )");
    return sourcecompose;
  }

  public static i_2 replayingShareWithDefaults(final i_2 source, Object obj,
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
