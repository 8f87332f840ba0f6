/*
 * Holds the display data for one media browser entry and turns it into a
 * MediaBrowserCompat.MediaItem. Identity fields are fixed at construction. Summary, art, duration,
 * play count, info, browsable flag and group title are set afterwards. buildSummary derives the
 * summary text, and toMediaItem shows that summary as the item's subtitle.
 */
package app.auto;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import app.util2.SessionInfo;
import app.util2.StringUtils;

public final class MediaItemData {
  private final String mediaId;
  
  private final String title;
  
  private final String subtitle;
  
  /**
   * Passed unchanged to the MediaItem built by toMediaItem.
   */
  private final int flags;
  
  private final String parentId;
  
  private String summary;
  
  private Uri artUri;
  
  private long duration;
  
  private int playCount;
  
  private String info;
  
  private boolean browsable;
  
  private String groupTitle;
  
  public MediaItemData(String mediaId, String title, String subtitle, String parentId, int flags) {
    Intrinsics.checkNotNullParameter(mediaId, "mediaId");
    Intrinsics.checkNotNullParameter(title, "title");
    // info starts as an empty string and its setter rejects null, so it is never null.
    this.info = "";
    this.mediaId = mediaId;
    this.title = title;
    this.subtitle = subtitle;
    this.parentId = parentId;
    this.flags = flags;
  }
  
  public final long getDuration() {
    return this.duration;
  }
  
  public final String getInfo() {
    return this.info;
  }
  
  public final Uri getArtUri() {
    return this.artUri;
  }
  
  public final String getMediaId() {
    return this.mediaId;
  }
  
  public final String getParentId() {
    return this.parentId;
  }
  
  public final int getPlayCount() {
    return this.playCount;
  }
  
  public final String getSubtitle() {
    return this.subtitle;
  }
  
  public final String getSummary() {
    return this.summary;
  }
  
  public final String getTitle() {
    return this.title;
  }
  
  public final void setDuration(long duration) {
    this.duration = duration;
  }
  
  public final void setInfo(String info) {
    Intrinsics.checkNotNullParameter(info, "<set-?>");
    this.info = info;
  }
  
  public final void setArtUri(Uri artUri) {
    this.artUri = artUri;
  }
  
  public final void setPlayCount(int playCount) {
    this.playCount = playCount;
  }
  
  public final void setSummary(String summary) {
    this.summary = summary;
  }
  
  public final void setBrowsable(boolean browsable) {
    this.browsable = browsable;
  }
  
  public final void setGroupTitle(String groupTitle) {
    this.groupTitle = groupTitle;
  }
  
  public final MediaBrowserCompat.MediaItem toMediaItem() {
    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
    builder.setMediaId(this.mediaId);
    builder.setTitle(this.title);
    // The subtitle shown is the summary, not the subtitle field, so it stays null unless
    // buildSummary or setSummary ran first.
    builder.setSubtitle(this.summary);
    builder.setIconUri(this.artUri);
    // An extras bundle is attached only when a group title or the browsable hint is present.
    if (this.groupTitle != null || this.browsable) {
      Bundle extras = new Bundle();
      if (this.groupTitle != null) {
        extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", this.groupTitle);
      } 
      if (this.browsable)
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2); 
      builder.setExtras(extras);
    } 
    return new MediaBrowserCompat.MediaItem(builder.build(), this.flags);
  }
  
  // Joins play count, info and duration in minutes with bullet separators
  public final void buildSummary() {
    // Separators are added only when something precedes them. For example, play count 0, empty
    // info and duration 150 gives just "3 Min.", since 150 / 60 = 2.5 rounds to 3.
    String summary = "";
    if (this.playCount > 0)
      summary = summary + SessionInfo.INSTANCE.formatPlayCount(this.playCount); 
    if (!StringUtils.isNullOrEmpty(this.info)) {
      if (this.playCount > 0)
        summary = summary + " \u2022 "; 
      summary = summary + this.info;
    } 
    if (this.duration > 0L) {
      if (this.playCount > 0 || !StringUtils.isNullOrEmpty(this.info))
        summary = summary + " \u2022 "; 
      // Any positive duration adds this part, but values under 30 round to "0 Min." (29 / 60 ≈
      // 0.48).
      summary = summary + MathKt.roundToInt((float)this.duration / 60.0F) + " Min.";
    } 
    this.summary = summary;
  }
}
