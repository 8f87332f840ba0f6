/*
 * Immutable record of a failed upload: the elapsed milliseconds plus a FailureReason, built
 * through Builder with defaults of 0 and REASON_UNKNOWN.
 */
package app.upload;

import com.google.firebase.encoders.proto.ProtoEnum;

/**
 * Upload failure information.
 */

public final class UploadFailure {
  private static final UploadFailure DEFAULT = UploadFailure.builder().build();

  private final long elapsedMillis;

  private final FailureReason reason;

  UploadFailure(long elapsedMillis, FailureReason reason) {
    this.elapsedMillis = elapsedMillis;
    this.reason = reason;
  }

  public static Builder builder() {
    return new Builder();
  }

  public long getElapsedMillis() {
    return elapsedMillis;
  }

  public FailureReason getReason() {
    return reason;
  }

  /**
   * Each constant carries a fixed integer code exposed through getNumber() from ProtoEnum.
   * getNumber() returns the constructor argument rather than ordinal(), so the codes stay the same
   * if constants are reordered, and any new constant needs its own code.
   */
  public enum FailureReason implements ProtoEnum {
    REASON_UNKNOWN(0), MESSAGE_TOO_OLD(1), CACHE_FULL(2), PAYLOAD_TOO_BIG(3), MAX_RETRIES_REACHED(
        4), INVALID_PAYLOD(5), SERVER_ERROR(6);

    private final int code;

    FailureReason(int code) {
      this.code = code;
    }

    @Override
    public int getNumber() {
      return code;
    }
  }

  public static final class Builder {
    private long elapsedMillis = 0L;

    private FailureReason reason = FailureReason.REASON_UNKNOWN;

    Builder() {}

    /**
     * A builder with no setters called yields an elapsed time of 0 and REASON_UNKNOWN.
     */
    public UploadFailure build() {
      return new UploadFailure(
          /* elapsedMillis */ elapsedMillis,
          /* reason */ reason
      );
    }

    public Builder setElapsedMillis(long elapsedMillis) {
      this.elapsedMillis = elapsedMillis;
      return this;
    }

    public Builder setReason(FailureReason reason) {
      this.reason = reason;
      return this;
    }
  }
}
