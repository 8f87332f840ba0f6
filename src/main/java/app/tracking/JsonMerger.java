/*
 * Builds a new JSON array from several others, keeping both the argument order and the element
 * order within each array.
 */
package app.tracking;

import org.json.JSONArray;
import org.json.JSONException;

abstract class JsonMerger {

    static JSONArray concat(JSONArray... arrays) {
        JSONArray merged = new JSONArray();

        // A failure in one argument, such as a null array, is logged and the loop moves on,
        // keeping what was already copied; [1,2], null, [3] gives [1,2,3].
        for (JSONArray array : arrays) {
            try {
                for (int j = 0; j < array.length(); j++) {
                    merged.put(array.get(j));
                }
            } catch (JSONException ex) {
                Logger.error(ex + " when concatenating json arrays: " + ex.getMessage());
            } catch (Exception ex) {
                Logger.error(ex + " when concatenating json arrays: " + ex.getMessage());
            }
        }

        return merged;
    }

}
