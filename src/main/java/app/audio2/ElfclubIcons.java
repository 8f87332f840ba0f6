/*
 * Chooses a day or night Elfclub icon for playlist items whose categories include Elfclub.
 */
package app.audio2;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import java.util.List;

import app.playlist.AudioPlaylistItem;
import app.util2.NightModeUtils;

public final class ElfclubIcons
{
  public static final ElfclubIcons INSTANCE = new ElfclubIcons();


  private ElfclubIcons() { }


  public final int iconFor(final AudioPlaylistItem item)
  {
    if (isElfclub(item))
    {
      final MainApplication instance = MainApplication.getInstance();

      return NightModeUtils.isNightMode(instance)
        ? R.drawable.night_elfclub_icon
        : R.drawable.elfclub_icon;
    }
    // Returns 0 for items outside the Elfclub category, so callers receive no valid resource id.
    return 0;
  }


  public final boolean isElfclub(final AudioPlaylistItem item)
  {
    final List<String> categories = item.getCategories();

    // Exact, case-sensitive match; the item and its category list must not be null.
    return categories.contains("Elfclub");
  }
}
