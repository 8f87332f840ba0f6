/*
 * Tags events with the consent value of the session config: an event that carries no consent of
 * its own gets the config's value, events with a consent keep theirs. Without a consent value in
 * the config the events are returned as they are.
 */
package app.tracking;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class ConsentTagger {

    static JSONArray tagEvents(JSONArray events, String consent) {
        if (events == null || consent == null || consent.isEmpty()) {
            return events;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            try {
                if (event != null && event.optString("consent", "").isEmpty()) {
                    event.put("consent", consent);
                }
            } catch (Exception e) {
                Logger.warn(e + " when tagging events with consent:" + e.getMessage());
            }
            result.put(events.opt(i));
        }
        return result;
    }
}
