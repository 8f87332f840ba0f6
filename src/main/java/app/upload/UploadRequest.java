/*
 * Holds an immutable upload request made of a target, a reason, a tag and a list of DownloadResult
 * items, assembled through the nested Builder. The Builder starts with a null target, a null
 * reason, an empty tag and no items. The finished request produces its bytes by handing itself to
 * ProtoEncoderDoNotUse.encode.
 */
package app.upload;

import com.google.android.datatransport.runtime.ProtoEncoderDoNotUse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Upload-request information.
 */

public final class UploadRequest {
  private static final UploadRequest DEFAULT = UploadRequest.builder().build();

  private final UploadTarget target;

  private final List items;

  private final UploadReason reason;

  private final String tag;

  /**
   * Package-private, so requests come from Builder.build(); the fields are stored exactly as
   * given, with no checks.
   */
  UploadRequest(UploadTarget target, List items, UploadReason reason, String tag) {
    this.target = target;
    this.items = items;
    this.reason = reason;
    this.tag = tag;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getTag() {
    return tag;
  }

  public UploadReason getReason() {
    return reason;
  }

  public List getItems() {
    return items;
  }

  public UploadTarget getTarget() {
    return target;
  }

  public byte[] encode() {
    return ProtoEncoderDoNotUse.encode(this);
  }

  public static final class Builder {
    private UploadTarget target = null;

    private List items = new ArrayList<>();

    private UploadReason reason = null;

    private String tag = "";

    Builder() {}

    public Builder addItem(DownloadResult item) {
      items.add(item);
      return this;
    }

    /**
     * The items list is wrapped but not copied, so this request shares it with the builder: items
     * added through the same builder after build() also appear in requests it already built.
     */
    public UploadRequest build() {
      return new UploadRequest(
          /* target */ target,
          /* items */ Collections.unmodifiableList(items),
          /* reason */ reason,
          /* tag */ tag
      );
    }

    public Builder setTag(String tag) {
      this.tag = tag;
      return this;
    }

    public Builder setReason(UploadReason reason) {
      this.reason = reason;
      return this;
    }

    public Builder setTarget(UploadTarget target) {
      this.target = target;
      return this;
    }
  }
}
