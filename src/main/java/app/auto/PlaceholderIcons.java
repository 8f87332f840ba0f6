/*
 * Tells whether an image URL points at one of the built-in placeholder or category icons, by
 * substring match on five file names. Null or empty URLs count as not placeholders.
 */
package app.auto;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.util2.StringUtils;

public final class PlaceholderIcons {
  public static final PlaceholderIcons INSTANCE = new PlaceholderIcons();
  
  public final boolean isPlaceholderIcon(String url) {
    if (StringUtils.isNullOrEmpty(url))
      return false;
    Intrinsics.checkNotNull(url);
    return (StringsKt.contains(url, "auto_placeholder.png", false) || 
      StringsKt.contains(url, "auto_icon_current.png", false) || 
      StringsKt.contains(url, "auto_icon_podcasts.png", false) || 
      StringsKt.contains(url, "auto_icon_periodical.png", false) || 
      StringsKt.contains(url, "auto_icon_playlist.png", false));
  }

  private PlaceholderIcons() {}
}
