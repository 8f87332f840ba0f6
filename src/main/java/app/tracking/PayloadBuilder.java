/*
 * Assembles the JSON body for a tracking request from device, library, session and counter data.
 * The constructor reads session values, the stored config, device info and the dropped-event
 * counter once. Each add method places one top-level section on a shared JSONObject and returns
 * the builder for chaining. build stamps protocolVersion and returns that same object rather than
 * a copy, so getPayload sees the change too. Sections can be added in any order, and adding one
 * twice replaces the earlier value.
 */
package app.tracking;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PayloadBuilder {
    private final Context context;
    private final ConfigFile sessionConfig;
    private final boolean debug;
    private final String offerIdentifier;
    private final String clientIdentifier;
    private final String contentIdentifier;
    private final DeviceInfo deviceInfo;
    private final EventCounter droppedEventCounter;
    private final String privacySetting;
    private final JSONObject payload;
    private final SessionType settings;

    PayloadBuilder(Context context, SessionType settings) {
        // Holds the application context rather than the caller's context, so the builder does not
        // hold on to the caller's component.
        this.context = context.getApplicationContext();
        this.sessionConfig = ConfigFile.readCurrent(this.context, settings);
        this.debug = BaseSession.isDebug();
        this.offerIdentifier = BaseSession.getSession(settings).getOfferIdentifier();
        this.clientIdentifier = BaseSession.getSession(settings).getHybridIdentifier();
        this.contentIdentifier = BaseSession.getSession(settings).getCustomerData();
        MessageKind messageKind = BaseSession.getSession(settings).getPrivacySetting();
        this.deviceInfo = new DeviceInfo(this.context, messageKind, this.sessionConfig.getClientConfig());
        this.droppedEventCounter = EventCounter.load(this.context, settings);
        // A missing privacy setting becomes an empty string instead of null.
        this.privacySetting = messageKind != null ? messageKind.value : "";

        this.settings = settings;
        this.payload = new JSONObject();
    }

    private JSONObject clientInfo() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("osIdentifier", "android");
        client.put("uuids", new JSONObject(deviceInfo.uuids));

        // Screen
        JSONObject screen = new JSONObject();
        screen.put("resolution", deviceInfo.resolution);
        screen.put("dpi", deviceInfo.dpi);
        screen.put("size", deviceInfo.screenSize);
        client.put("screen", screen);

        client.put("language", deviceInfo.language);
        client.put("country", deviceInfo.country);
        client.put("osVersion", deviceInfo.osVersion);
        client.put("platform", deviceInfo.platform);
        client.put("carrier", deviceInfo.carrier);

        // The network type is read each time this runs, not in the constructor. The key is left
        // out when the type is NONE or UNKNOWN.
        NetworkUtils.ConnectionType networkType = NetworkUtils.getConnectionType(context);
        if (networkType != NetworkUtils.ConnectionType.NONE && networkType != NetworkUtils.ConnectionType.UNKNOWN) {
            client.put("network", networkType.getValue());
        }

        return client;
    }

    private JSONObject libraryInfo() throws JSONException {
        JSONObject library = new JSONObject();
        library.put("libVersion", "2.4.0");
        library.put("configVersion", sessionConfig.getVersion());
        library.put("privacySetting", privacySetting);
        // Android's JSONObject.put removes the key when the value is null, so a missing identifier
        // leaves its key out of the section.
        library.put("offerIdentifier", offerIdentifier);
        library.put("hybridIdentifier", clientIdentifier);
        library.put("customerData", contentIdentifier);
        if (debug) {
            library.put("debug", true);
        }
        return library;
    }

    private JSONObject consentInfo() throws JSONException {
        JSONObject user = new JSONObject();
        // Consent is read from the session when the user section is added, not captured in the
        // constructor.
        user.put("consent", BaseSession.getSession(settings).getConsent());
        return user;
    }

    PayloadBuilder addApplication() throws JSONException {
        JSONObject application = new JSONObject();
        application.put("bundleIdentifier", deviceInfo.bundleIdentifier);
        application.put("bundleVersion", deviceInfo.bundleVersion);
        payload.put("application", application);
        return this;
    }

    PayloadBuilder addEvents(JSONArray events) throws JSONException {
        payload.put("events", events);
        return this;
    }

    PayloadBuilder addClient() throws JSONException {
        payload.put("client", clientInfo());
        return this;
    }

    PayloadBuilder addLibrary() throws JSONException {
        payload.put("library", libraryInfo());
        return this;
    }

    PayloadBuilder addStats() throws JSONException {
        JSONObject stats = new JSONObject();
        stats.put("overallDroppedEvents", droppedEventCounter.getDroppedEvents());
        if (debug) {
            // The expiry time is converted from milliseconds to whole seconds, so 90500 becomes
            // 90. It is included only when the session reports debug mode.
            stats.put("IOLConfigTTL", ConfigLoader.ConfigExpiry.readExpiry(context, settings).getTime() / 1000L);
        }
        payload.put("stats", stats);
        return this;
    }

    PayloadBuilder addUser() throws JSONException {
        payload.put("user", consentInfo());
        return this;
    }

    JSONObject getPayload() {
        return payload;
    }

    JSONObject build() throws JSONException {
        payload.put("protocolVersion", 1);
        return payload;
    }
}
