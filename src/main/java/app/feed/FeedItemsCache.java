/*
 * Stores feed items for the small and large widgets as JSON strings in numbered preference slots,
 * keeping a separate set for each widget size. The public load, save and merge methods choose a
 * size and call shared private methods. Merge reads the stored items that match the tags, adds
 * them after the new items, writes the result back and returns it. Reading stops at the first
 * empty slot and never goes past 50 slots.
 */
package app.feed;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import app.preferences.AppPreferences;
import java.util.Collections;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class FeedItemsCache {

   /**
    * The single shared instance; the static entry points call the private methods through it.
    */
   public static final FeedItemsCache INSTANCE = new FeedItemsCache();
   private static final String TAG = "FeedItemsCache";
   /**
    * Upper limit on items both read from and written to preferences, covering slots 0 to 49.
    */
   private static final int MAX_STORED_ITEMS = 50;

   /**
    * Starts with every item of source, then adds target items not already present (by equals)
    * until the list holds count items, and sorts by FeedItem's natural ordering. Source is never
    * trimmed, so if it already has count or more items nothing from target is added. Example: a
    * source of 3 items, a target of 10 items of which 1 is a duplicate, and a count of 5 give the
    * 3 source items plus the first 2 new target items.
    */
   private final List<FeedItem> mergeItems(final List<FeedItem> source, final List<FeedItem> target,
         final int count) {
      final var limitList = new ArrayList<>(source);

      final var targetCount = target.size();
      for (var i = 0; i < targetCount && limitList.size() < count; i++) {
         final var item = target.get(i);
         if (!limitList.contains(item)) {
            limitList.add(item);
         }
         if (limitList.size() == count) {
            break;
         }
      }
      Collections.sort(limitList);
      return limitList;
   }

   /**
    * Reads the stored items for one widget size, keeps those whose category matches tags, and
    * returns at most count of them in slot order.
    */
   private final List<FeedItem> loadItems(final int count, final String[] tags, final WidgetSize type) {
      final var items = new ArrayList<FeedItem>();
      try {
         out:
         {
            for (var i = 0; i < MAX_STORED_ITEMS; i++) {
               final var gson = new Gson();
               String jsonString;
               if (type == WidgetSize.SMALL) {
                  jsonString = AppPreferences.getSmallWidgetFeedItem(i);
               } else {
                  jsonString = AppPreferences.getLargeWidgetFeedItem(i);
               }
               // A missing slot marks the end of the stored run, so no later slot is read.
               if (jsonString == null) {
                  break out;
               }

               FeedItem item = null;

               // A malformed entry is logged and skipped, and reading goes on with the next slot.
               try {
                  item = gson.fromJson(jsonString, FeedItem.class);
               } catch (final JsonSyntaxException e) {
                  Log.e(TAG, "Error de-serializing FeedItem");
               }

               if (item != null) {
                  if (INSTANCE.matchesTags(tags, item)) {
                     items.add(item);
                  }
               }
            }
         }
      } catch (final Exception e) {
         // Any other failure keeps the items read so far.
         Log.e(TAG, "Error getting items from preferences: " + e.getMessage());
      }
      // Returns a view over the first min(size, count) items; with 7 matches and a count of 5,
      // that is items 0 to 4.
      return items.subList(0, RangesKt.coerceAtMost(items.size(), count));
   }

   public static final List<FeedItem> loadLargeItems(final int count, final String[] tags) {
      return INSTANCE.loadItems(count, tags, WidgetSize.LARGE);
   }

   public static final List<FeedItem> loadSmallItems(final int count, final String[] tags) {
      return INSTANCE.loadItems(count, tags, WidgetSize.SMALL);
   }

   /**
    * A null tags array accepts every item, while an empty array accepts none. Each tag is compared
    * with the category by a null-tolerant equals.
    */
   private final boolean matchesTags(final String[] tags, final FeedItem item) {
      if (tags == null) {
         return true;
      }
      for (final String tag : tags) {
         if (Intrinsics.areEqual(tag, item.getCategory())) {
            return true;
         }
      }
      return false;
   }

   private final void saveItems(final List<FeedItem> items, final WidgetSize type) {
      // Index of the last item to write. With 70 items it is 49, so only the first 50 are stored;
      // with no items it is -1, and an empty list is passed on.
      final var endIndex = RangesKt.coerceAtMost(MAX_STORED_ITEMS, items.size()) - 1;
      try {
         final var finalItems = new ArrayList<String>();
         if (endIndex >= 0) {
            var i = 0;
            while (true) {
               final var json = new Gson().toJson(items.get(i));
               finalItems.add(json);
               if (i == endIndex) {
                  break;
               }
               i++;
            }
         }
         if (type == WidgetSize.SMALL) {
            AppPreferences.setSmallWidgetFeedItems(finalItems);
         } else {
            AppPreferences.setLargeWidgetFeedItems(finalItems);
         }
      } catch (final Exception e) {
         Log.e(TAG, "Error saving items to preferences: " + e.getMessage());
      }
   }

   public static final void saveLargeItems(final List<FeedItem> items) {
      INSTANCE.saveItems(items, WidgetSize.LARGE);
   }

   public static final void saveSmallItems(final List<FeedItem> items) {
      INSTANCE.saveItems(items, WidgetSize.SMALL);
   }

   public static final List<FeedItem> mergeLargeItems(final List<FeedItem> items, final int count,
         final String[] tags) {
      // Reads up to 50 stored items that match tags, so only those stored items can appear in the
      // saved result.
      final var merged = INSTANCE.mergeItems(items, loadLargeItems(MAX_STORED_ITEMS, tags), count);
      saveLargeItems(merged);
      return merged;
   }

   public static final List<FeedItem> mergeSmallItems(final List<FeedItem> items, final int count,
         final String[] tags) {
      final var merged = INSTANCE.mergeItems(items, loadSmallItems(MAX_STORED_ITEMS, tags), count);
      saveSmallItems(merged);
      return merged;
   }

   private FeedItemsCache() {}
}
