/*
 * Orders recently played entries by ascending time, so the lowest value, which addRecent gives the
 * newest entry, comes first.
 */
package app.auto;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class RecentEntryComparator implements Comparator {
  @Override
  public final int compare(Object t1, Object t2) {
    return ComparisonsKt.compareValues(((RecentlyPlayed.RecentEntry)t1).getTime(), ((RecentlyPlayed.RecentEntry)t2).getTime());
  }
}
