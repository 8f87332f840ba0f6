/*
 * Builds the JSON object for one tracking event from an Event, with an optional consent string and
 * TCF status. Errors inside the try block are logged and leave a partly filled json rather than
 * being thrown. getJson hands out that same object, not a copy.
 */
package app.tracking;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class EventPayload {
    private final String sourceId;
    private final String sourceType;
    private final JSONObject json;

    /**
     * Returns 0 when "timestamp" is missing or not numeric. The constructor stores seconds as a
     * BigDecimal, which this reads as whole seconds, so 1.500 becomes 1.
     */
    final static long readTimestamp(JSONObject jsonObject) {
        return jsonObject.optLong("timestamp", 0);
    }

    String getSourceId() {
        return this.sourceId;
    }

    String getSourceType() {
        return this.sourceType;
    }

    JSONObject getJson() {
        return this.json;
    }

    @Override
    public final String toString() {
        return this.json.toString();
    }

    EventPayload(Event event, String userIdentifier, TcfStatus tcfStatus) {
        this.sourceId = event.eventType;
        this.sourceType = event.eventName;
        this.json = new JSONObject();

        try {
            this.json.put("identifier", event.getEventType());
            this.json.put("state", event.getEventName());
            
            // The time is stored in seconds, rounded down to three decimals; 1500 ms is stored as
            // 1.500.
            double timestamp = System.currentTimeMillis() / 1000.0d;
            this.json.put("timestamp", new BigDecimal(timestamp).setScale(3, BigDecimal.ROUND_FLOOR));

            NetworkUtils.ConnectionType networkType = NetworkUtils.getConnectionType(event.context);
            // The network field is left out when the type is UNKNOWN.
            if (networkType != NetworkUtils.ConnectionType.UNKNOWN) {
                this.json.put("network", networkType.getValue());
            }

            if (userIdentifier != null) {
                this.json.put("consent", userIdentifier);
            }

            if (tcfStatus != null) {
                // The enum ordinal is sent, so reordering the TcfStatus constants changes the
                // numbers sent.
                this.json.put("autoConsentState", tcfStatus.ordinal());
            }

            this.json.putOpt("category", event.getCategory());
            this.json.putOpt("comment", event.getComment());
            // Custom parameters are turned into a JSON string and put under "customParameter" in
            // the context parameters, and that map is created if absent. This changes the passed
            // Event itself.
            if (event.getCustomParameters() != null) {
                JSONObject customParameters = new JSONObject(event.getCustomParameters());
                if (event.getContextParameters() == null) {
                    event.setContextParameters(new HashMap());
                }
                event.getContextParameters().put("customParameter", customParameters.toString());
            }

            if (event.getContextParameters() != null) {
                this.json.putOpt("parameter", event.getContextParameters());
            }
        } catch (JSONException exc) {
            Logger.error(exc + " when creating event(" + event.eventType + " " + event.eventName + "): " + exc.getMessage());
        } catch (Exception exc) {
            Logger.error(exc + " when creating event(" + event.eventType + " " + event.eventName + "): " + exc.getMessage());
        }
    }
}
