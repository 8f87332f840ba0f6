/*
 * Keeps a newest-first history of played audios as a preference string set. addRecent loads the
 * history and drops entries with the same media id or request id. It then removes the last entry
 * when ten remain, puts the new entry first, renumbers every entry's time to its position and
 * saves everything back. Readers go through loadRecent, which parses each stored string and sorts
 * by that time, so getRecent's position and getQueueItems' queue ids both count from the newest
 * entry.
 */
package app.auto;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import app.audio.AudioRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.playback.SpeedPreferences;

import app.util2.StringUtils;

public final class RecentlyPlayed {
  public static final RecentlyPlayed INSTANCE = new RecentlyPlayed();
  
  /**
   * Each call does a full load, edit and save of the stored set.
   */
  public static final void addRecent(AudioRequest audioRequest, MediaItemData mediaItemData, Context context) {
    Intrinsics.checkNotNullParameter(audioRequest, "audioRequest");
    Intrinsics.checkNotNullParameter(mediaItemData, "mediaItemData");
    Intrinsics.checkNotNullParameter(context, "context");
    List<RecentEntry> recentItems = INSTANCE.loadRecent(context, false);
    // Walking from the end means remove(k) shifts only entries already visited.
    int j = recentItems.size() - 1;
    // Drop older entries for the same media item or the same request
    if (j >= 0) {
      do {
        int k = j--;
        MediaItemData entryItem = recentItems.get(k).getItem();
        Intrinsics.checkNotNull(entryItem);
        String entryMediaId = entryItem.getMediaId();
        AudioRequest entryRequest = recentItems.get(k).getRequest();
        Intrinsics.checkNotNull(entryRequest);
        String entryRequestId = entryRequest.getId();
        if (Intrinsics.areEqual(entryMediaId, mediaItemData.getMediaId()) || Intrinsics.areEqual(entryRequestId, audioRequest.getId()))
          recentItems.remove(k); 
      } while (j >= 0);
    } 
    // Checked after deduplication, so a replaced entry frees its own slot and nothing else is
    // dropped.
    if (recentItems.size() == 10)
      CollectionsKt.removeLast(recentItems); 
    RecentEntry recentEntry = new RecentEntry();
    recentEntry.setRequest(audioRequest);
    recentEntry.setItem(mediaItemData);
    // The new entry takes index 0, so after renumbering its time is 0 and the others follow as 1,
    // 2 and so on.
    recentItems.add(0, recentEntry);
    // The list position becomes the stored order value
    int index = 0;
    for (RecentEntry item : recentItems) {
      int nextIndex = index + 1;
      // index turns negative only after int overflow, which the library reports as an error.
      if (index < 0)
        CollectionsKt.throwIndexOverflow(); 
      item.setTime(index);
      index = nextIndex;
    } 
    // The time travels inside each string because the set is not relied on for order; loadRecent
    // sorts by it.
    Set<String> serializedEntries = new LinkedHashSet<>();
    for (RecentEntry item : recentItems) {
      AudioRequest audioRequest3 = item.getRequest();
      Intrinsics.checkNotNull(audioRequest3);
      MediaItemData mediaItemData3 = item.getItem();
      Intrinsics.checkNotNull(mediaItemData3);
      serializedEntries.add(INSTANCE.serialize(audioRequest3, mediaItemData3, item.getTime()));
    } 
    SpeedPreferences.Companion.saveRecentlyPlayedAudios(serializedEntries, context);
  }
  
  // Fields are joined with "-XxsxX-" in the order parseEntry reads them back
  private final String serialize(AudioRequest request, MediaItemData mediaItem, long time) {
    // The summary is not stored; parseEntry rebuilds it with buildSummary when asked.
    String str = request.getType() + "-XxsxX-" + request.getTitle() + "-XxsxX-" + request.getSubtitle() + "-XxsxX-" + request.getId() + "-XxsxX-" + request.getUrl() + "-XxsxX-" + request.isTts() + "-XxsxX-" + mediaItem.getMediaId() + "-XxsxX-" + mediaItem.getTitle() + "-XxsxX-" + mediaItem.getInfo() + "-XxsxX-" + mediaItem.getPlayCount() + "-XxsxX-" + mediaItem.getDuration() + "-XxsxX-" + mediaItem.getArtUri() + "-XxsxX-" + time;
    Intrinsics.checkNotNullExpressionValue(str, "toString(...)");
    return str;
  }
  
  /**
   * pos is an index into the sorted list, 0 being the newest entry. Negative or too-large
   * positions return null rather than throwing.
   */
  public static final Pair<AudioRequest, MediaItemData> getRecent(long pos, Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    List<RecentEntry> recents = INSTANCE.loadRecent(context, false);
    if (pos > -1L && pos < recents.size()) {
      RecentEntry recentEntry = recents.get((int)pos);
      AudioRequest audioRequest = recentEntry.getRequest();
      Intrinsics.checkNotNull(audioRequest);
      MediaItemData mediaItemData = recentEntry.getItem();
      Intrinsics.checkNotNull(mediaItemData);
      return new Pair<>(audioRequest, mediaItemData);
    } 
    return null;
  }
  
  /**
   * A missing set is treated as empty, and strings that fail to parse are skipped. withItemLoad
   * only decides whether each parsed item gets its summary built.
   */
  private final List<RecentEntry> loadRecent(Context context, boolean withItemLoad) {
    Set<String> set = SpeedPreferences.Companion.getRecentlyPlayedAudios(context);
    if (set == null)
      set = new LinkedHashSet<>(); 
    Set<String> serializedEntries = set;
    ArrayList<RecentEntry> recentEntries = new ArrayList<>();
    for (String serializedEntry : serializedEntries) {
      RecentEntry recentEntry = parseEntry(serializedEntry, withItemLoad);
      if (recentEntry != null)
        recentEntries.add(recentEntry); 
    } 
    if (recentEntries.size() > 1)
      CollectionsKt.sortWith(recentEntries, new RecentEntryComparator()); 
    return recentEntries;
  }
  
  /**
   * Queue ids equal list positions, so an id passed to getRecent fetches the same entry while the
   * stored history is unchanged.
   */
  public static final List<MediaSessionCompat.QueueItem> getQueueItems(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    List<RecentEntry> recentEntries = INSTANCE.loadRecent(context, true);
    ArrayList<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
    int index = 0;
    for (RecentEntry recentEntry : recentEntries) {
      int nextIndex = index + 1;
      if (index < 0)
        CollectionsKt.throwIndexOverflow(); 
      MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
      MediaItemData mediaItemData = recentEntry.getItem();
      Intrinsics.checkNotNull(mediaItemData);
      builder.setMediaId(mediaItemData.getMediaId());
      MediaItemData mediaItemData2 = recentEntry.getItem();
      Intrinsics.checkNotNull(mediaItemData2);
      builder.setTitle(mediaItemData2.getTitle());
      MediaItemData mediaItemData3 = recentEntry.getItem();
      Intrinsics.checkNotNull(mediaItemData3);
      builder.setSubtitle(mediaItemData3.getSummary());
      MediaItemData mediaItemData4 = recentEntry.getItem();
      Intrinsics.checkNotNull(mediaItemData4);
      builder.setIconUri(mediaItemData4.getArtUri());
      MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(builder.build(), index);
      queueItems.add(queueItem);
      index = nextIndex;
    } 
    return queueItems;
  }
  
  private final RecentEntry parseEntry(String serializedEntry, boolean withItemLoad) {
    if (StringUtils.isNullOrEmpty(serializedEntry))
      return null; 
    // A well-formed entry splits into thirteen parts, indices 0 to 12, in serialize's order.
    List<String> splitAttributes = StringsKt.split(serializedEntry, new String[] { "-XxsxX-" }, false, 0);
    // A short split throws IndexOutOfBoundsException and a bad number NumberFormatException. Both
    // reach the catch, which logs and returns null, so loadRecent drops the entry.
    try {
      AudioRequest audioRequest = new AudioRequest();
      audioRequest.setType(splitAttributes.get(0));
      audioRequest.setTitle(splitAttributes.get(1));
      audioRequest.setSubtitle(splitAttributes.get(2));
      audioRequest.setId(splitAttributes.get(3));
      audioRequest.setUrl(splitAttributes.get(4));
      audioRequest.setTts(Boolean.parseBoolean(splitAttributes.get(5)));
      // Restored items have no subtitle or parent id and flags 0.
      MediaItemData mediaItemData = new MediaItemData(splitAttributes.get(6), splitAttributes.get(7), null, null, 0);
      mediaItemData.setInfo(splitAttributes.get(8));
      mediaItemData.setPlayCount(Integer.parseInt(splitAttributes.get(9)));
      mediaItemData.setDuration(Long.parseLong(splitAttributes.get(10)));
      // Only the queue path asks for this, so entries loaded by addRecent and getRecent carry no
      // summary.
      if (withItemLoad)
        mediaItemData.buildSummary(); 
      mediaItemData.setArtUri(Uri.parse(splitAttributes.get(11)));
      long time = Long.parseLong(splitAttributes.get(12));
      RecentEntry recentEntry = new RecentEntry();
      recentEntry.setRequest(audioRequest);
      recentEntry.setItem(mediaItemData);
      recentEntry.setTime(time);
      return recentEntry;
    } catch (Exception e) {
      Log.e("logging_audio_auto", "Error parsing a recently played audio from shared preferences: " + e);
      return null;
    } 
  }

  private RecentlyPlayed() {}
  
  /**
   * Pairs a stored request with its display item. time is the ordering key, with lower values
   * meaning more recent.
   */
  static final class RecentEntry {
    private AudioRequest request;
    
    private MediaItemData item;
    
    private long time;
    
    public final AudioRequest getRequest() {
      return this.request;
    }
    
    public final MediaItemData getItem() {
      return this.item;
    }
    
    public final long getTime() {
      return this.time;
    }
    
    public final void setRequest(AudioRequest request) {
      this.request = request;
    }
    
    public final void setItem(MediaItemData item) {
      this.item = item;
    }
    
    public final void setTime(long time) {
      this.time = time;
    }
  }
}
