/*
 * Filters a batch of queued JSON events by consent. When the stored IABTCF_gdprApplies preference
 * is 1 or absent, events with no consent string or an empty one are kept, and the rest are kept
 * only if TcfConsentParser finds the required consents. Otherwise every event is stamped with a
 * fixed consent string and kept.
 */
package app.tracking;

import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ConsentFilter {
    static JSONArray filterByConsent(JSONArray array, SharedPreferences iabPrefs, List consentsToCheck) {

        JSONArray result = new JSONArray();

        // Empty input returns a fresh empty array without any logging.
        if (array.length() == 0) {
            return result;
        }

        //Do consent filtering
        Logger.info("Consent filtering " + array.length() + " events.");
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject json = array.getJSONObject(i);
                //Do not filter events if gdprApplies != 1
                if (iabPrefs.getInt("IABTCF_gdprApplies", 1) == 1) {
                    if (!json.has("consent")) {
                        result.put(json);
                    } else {
                        String omzConsentString = json.getString("consent");
                        if (omzConsentString.isEmpty()) {
                            result.put(json);
                        } else {
                            if (TcfConsentParser.hasRequiredConsents(omzConsentString, consentsToCheck)) {
                                result.put(json);
                            }
                        }
                    }
                } else {
                    // The object is the one held in the input array, so the caller's array sees
                    // the stamped consent too.
                    json.put("consent", "0303FF03FF"); //TCF does not apply, so a fixed consent string is set
                    result.put(json);
                }
            } catch (JSONException e) {
                // An element that is not an object, or that fails while being read, is dropped
                // rather than kept.
                Logger.warn(e + " when consent filtering events:" + e.getMessage());
            } catch (Exception e) {
                Logger.warn(e + " when consent filtering events:" + e.getMessage());
            }
        }

        if (result.length() == 0) {
            Logger.info("All " + array.length() + " events enqueued for dispatching did not pass the consent validation and will be deleted.");
        } else {
            // Example: 5 events in and 3 kept logs "Removed 2" and "Keeping 3 … out of 5".
            Logger.info("Removed " + (array.length() - result.length()) + " events that did not pass the consent validation.");
            Logger.info("Keeping " + result.length() + " consent filtered events out of " + array.length() + " total enqueued events.");
        }

        return result;
    }
}
