/*
 * The configuration a session runs with, one per session type. It comes from the config server
 * (parse), from the cache in files/daltalix (readCache, written with a ".crc" file through
 * EventFiles) or from the default config bundled as raw resource "daltalix_<prefix>config"
 * (readDefault), e.g. res/raw/daltalix_szm_config.json.
 *
 * JSON keys: "configVersion", "ttl" (seconds until the next download), "maxBulkEvents" (events
 * collected before a dispatch), "persistence" (archive events on disk), "sendImmediately",
 * "consent" (tag for events without consent, see ConsentTagger), "tcf" {"autoProcessing",
 * "vendors"}, "client" (handed to DeviceInfo) and "events" {type: {name: false}} for the events
 * the config disables.
 */
package app.tracking;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfigFile {
    private final JSONObject json;

    private ConfigFile(JSONObject json) {
        this.json = json;
    }

    static ConfigFile parse(InputStream in, boolean fromServer, SessionType sessionType) throws IOException, JSONException {
        StringBuilder contents = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                contents.append(line);
            }
        }
        JSONObject json = new JSONObject(contents.toString());
        if (fromServer) {
            // a server answer without a version is no config
            json.getString("configVersion");
        }
        Logger.verbose(String.format("<%s> Parsed config version %s", sessionType.value, json.optString("configVersion")));
        return new ConfigFile(json);
    }

    private static File cacheFile(Context context, SessionType sessionType) {
        File configDir = new File(context.getFilesDir(), "daltalix");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        return new File(configDir, ConfigUrls.getUrlPrefix(sessionType) + "config.json");
    }

    static ConfigFile readCache(Context context, SessionType sessionType) throws FileNotFoundException, IOException, JSONException {
        File file = cacheFile(context, sessionType);
        StringBuilder contents = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                contents.append(line);
            }
        }
        if (!EventFiles.checkCrc(file, contents.toString(), sessionType)) {
            throw new IOException("CRC check on cached config (" + file.getName() + ") failed");
        }
        return new ConfigFile(new JSONObject(contents.toString()));
    }

    void saveToCache(Context context, SessionType sessionType) {
        EventFiles.writeFileWithCrc(cacheFile(context, sessionType), json.toString());
    }

    static void deleteCachedConfig(Context context, SessionType sessionType) {
        EventFiles.deleteFileAndCrc(cacheFile(context, sessionType));
    }

    private static int defaultConfigId(Context context, SessionType sessionType) {
        return context.getResources().getIdentifier("daltalix_" + ConfigUrls.getUrlPrefix(sessionType) + "config", "raw", context.getPackageName());
    }

    static boolean hasDefaultConfig(Context context, SessionType sessionType) {
        return defaultConfigId(context, sessionType) != 0;
    }

    static ConfigFile readDefault(Context context, SessionType sessionType) {
        try (InputStream in = context.getResources().openRawResource(defaultConfigId(context, sessionType))) {
            return parse(in, false, sessionType);
        } catch (Exception e) {
            throw new IllegalStateException("The DaltaLix default config file could not be read: " + e, e);
        }
    }

    static ConfigFile readCurrent(Context context, SessionType sessionType) {
        try {
            return readCache(context, sessionType);
        } catch (Exception e) {
            return readDefault(context, sessionType);
        }
    }

    Long getTtl() {
        return json.optLong("ttl", 86400L);
    }

    String getVersion() {
        return json.optString("configVersion", "");
    }

    JSONObject getClientConfig() {
        JSONObject client = json.optJSONObject("client");
        return client != null ? client : new JSONObject();
    }

    String getConsent() {
        return json.optString("consent", "");
    }

    List<Integer> getTcfVendors() {
        List<Integer> vendors = new ArrayList<>();
        JSONObject tcf = json.optJSONObject("tcf");
        JSONArray ids = tcf != null ? tcf.optJSONArray("vendors") : null;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            vendors.add(ids.optInt(i));
        }
        return vendors;
    }

    boolean isTcfAutoProcessingEnabled() {
        JSONObject tcf = json.optJSONObject("tcf");
        return tcf != null && tcf.optBoolean("autoProcessing", false);
    }

    boolean isPersistenceEnabled() {
        return json.optBoolean("persistence", true);
    }

    boolean shouldSendImmediately() {
        return json.optBoolean("sendImmediately", false);
    }

    int getMaxBulkEvents() {
        return json.optInt("maxBulkEvents", 1);
    }

    boolean isEventAllowed(String eventType, String eventName) {
        JSONObject events = json.optJSONObject("events");
        JSONObject type = events != null ? events.optJSONObject(eventType) : null;
        return type == null || type.optBoolean(eventName, true);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
