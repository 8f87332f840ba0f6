/*
 * Turns a topics JSON object into a preference tree. The root group gets one item per "simple"
 * entry. A hidden subgroup gets one item per "channels" entry and is attached only when it is
 * non-empty. Any exception is logged and the root is still returned, so a malformed input yields
 * the items parsed before the error.
 */
package push.preferences;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushTopicParser {

    private static final String logTag = "a";

    public static PushPreferenceGroup parseTopics(JSONObject json) {
        // Both groups are screen-enabled and hidden. Being hidden makes the manager's
        // enabled-token walk descend into every channel item.
        PushPreferenceGroup ppg = new PushPreferenceGroup(null, "Push-Benachrichtigungen", true, true);
        PushPreferenceGroup rubricsGroup = new PushPreferenceGroup(ppg, "Rubriken-Alarm", true, true);

        try {
            JSONArray simpleItemsArray = json.getJSONArray("simple");

            for (int i = 0; i < simpleItemsArray.length(); i++) {

                JSONObject singleSimpleObject = (JSONObject)simpleItemsArray.get(i);

                String title = singleSimpleObject.getString("name");
                // Each simple entry needs name, default, description and token. A missing key
                // throws, which ends all further parsing.
                boolean defaultEnabled = singleSimpleObject.getBoolean("default");
                String description = singleSimpleObject.getString("description");
                String token = singleSimpleObject.getString("token");

                PushPreferenceItem ppi = new PushPreferenceItem(title, defaultEnabled);
                ppi.setDescription(description);
                ppi.setToken(token);

                ppg.addPreference(token, ppi);
            }

            JSONArray rubricsItems = json.getJSONArray("channels");
            for (int i = 0; i < rubricsItems.length(); i++) {
                JSONObject singleSimpleObject = (JSONObject)rubricsItems.get(i);

                String title = singleSimpleObject.getString("name");
                String token = singleSimpleObject.getString("token");
                // Channel items are never enabled by default and carry no description.
                PushPreferenceItem ppi = new PushPreferenceItem(title, false);
                ppi.setToken(token);

                rubricsGroup.addPreference(token, ppi);
            }

            if (rubricsGroup.getChildCount() > 0) {
                // Added last, so its counter prefix sorts it after every simple item.
                ppg.addPreference("rubrics_group", rubricsGroup);
            }
        }
        catch (JSONException e) {
            Log.d(logTag, "jsonException when parsing Acme push topics: " + e.getMessage());
        }
        catch (Exception e) {
            Log.d(logTag, "Exception when parsing Acme push topics: " + e.getMessage());
        }

        return ppg;
    }
}
