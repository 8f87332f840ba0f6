/*
 * Resolves stored feed values against the rssFeedsValues resource array, turning each known value
 * into its index as a string tag. Unknown values are dropped and set the request's flag, as a null
 * or empty selection also does; an empty result defaults to the first array entry, so the returned
 * tags are never empty. A caller such as WidgetConfigBase writes the items back when the flag is
 * set, using serializeList to join them with a fixed separator token.
 */
package app.feed;

import android.content.Context;

import de.android.elffreunde.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kotlin.jvm.internal.ArrayIteratorKt;

/**
 * RSS feed selection helpers.
 */
public final class FeedSourceSelector {
    public static final FeedSourceSelector INSTANCE = new FeedSourceSelector();

    private FeedSourceSelector() {
    }

    /**
     * Example with values ["a","b","c"]: current ["c","x"] gives tags ["2"], items ["c"] and the
     * flag set; null gives tags ["0"], items ["a"] and the flag set. Duplicates are kept in input
     * order.
     */
    public final FeedRequest resolveSelection(String[] current, Context context) {
        FeedRequest result = new FeedRequest();
        List tags = new LinkedList();
        List items = new LinkedList();
        String[] allValues = context.getResources().getStringArray(R.array.rssFeedsValues);
        if (current != null) {
            Iterator arrayIterator = ArrayIteratorKt.iterator(current);
            while (arrayIterator.hasNext()) {
                String value = (String) arrayIterator.next();
                int matchIndex = indexOfValue(allValues, value);
                if (matchIndex > -1) {
                    tags.add(String.valueOf(matchIndex));
                    items.add(value);
                } else {
                    result.setFlag(true);
                }
            }
        }

        if (tags.size() == 0) {
            tags.add("0");
            // Requires the resource array to have at least one entry.
            items.add(allValues[0]);
            result.setFlag(true);
        }

        Object[] emptyArray = new String[0];
        Object[] tagsArray = tags.toArray(emptyArray);
        result.setTags((String[]) tagsArray);
        result.setItems(items);
        return result;
    }

    /**
     * Example: ["a","b"] gives "a", then the separator, then "b"; a null or empty list gives "".
     * Each element must be a String or the cast fails.
     */
    public static String serializeList(List list) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            int index = 0;
            int size = list.size();
            if (0 < size)
            do {
                builder.append((String) list.get(index));
                if (index < list.size() - 1) {
                    builder.append("OV=I=XseparatorX=I=VO");
                }

                ++index;
                if (index >= size) {
                    break;
                }
            } while (true);
        }

        String serialized = builder.toString();
        return serialized;
    }

    private int indexOfValue(String[] array, String value) {
        int length = array.length;
        for (int i = 0; i < length; ++i) {
            // Null-aware equality; returns the first matching index, so duplicate values in the
            // array resolve to the lower index.
            if (array[i] == null ? value == null : array[i].equals(value)) {
                return i;
            }
        }

        return -1;
    }
}
