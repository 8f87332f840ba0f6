package app.auto;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.util2.StringUtils;

public final class PlaceholderIcons {
  public static final PlaceholderIcons INSTANCE = new PlaceholderIcons();
  
  public final boolean isPlaceholderIcon(String url) {
    if (StringUtils.isEmpty(url))
      return false;
    Intrinsics.c(url);
    return (StringsKt.H(url, "auto_placeholder.png", false, 2, null) || 
      StringsKt.H(url, "auto_icon_current.png", false, 2, null) || 
      StringsKt.H(url, "auto_icon_podcasts.png", false, 2, null) || 
      StringsKt.H(url, "auto_icon_periodical.png", false, 2, null) || 
      StringsKt.H(url, "auto_icon_playlist.png", false, 2, null));
  }

  private PlaceholderIcons() {}
}
