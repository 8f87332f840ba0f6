/*
 * Routes of the local stand-in server (StubServer) for the tracking servers, under the paths of
 * the app's settings in res/values/strings_tracking.xml: for the SZM ("/szm/") and OEWA ("/oewa/")
 * sessions of app.tracking the config endpoint "appcfg.php" and the event endpoint "tx.io", and
 * the IOMB measurement's event endpoint "/iomb/base.io".
 *
 * A config endpoint answers with the config it holds, at first the default config the app ships
 * (res/raw/daltalix_<type>_config.json), or 304 when the request names that config's version.
 * An event endpoint decodes each batch (form field ae = base64(gzip(json))) and keeps it, then
 * answers with the HTTP status it holds (200 unless set) and a JSON body whose "status" lists the
 * codes queued for the next answer (e.g. a C-code). The IOMB endpoint answers 204; the server
 * records its requests.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingRoutes {
    private volatile JSONObject config;
    private volatile int eventStatus = 200;
    private final List<String> nextCodes = new CopyOnWriteArrayList<>();
    private final List<JSONObject> batches = new CopyOnWriteArrayList<>();

    private TrackingRoutes(JSONObject config) {
        this.config = config;
    }

    /** Registers the routes of one session type ("szm" or "oewa") and the IOMB event route. */
    public static TrackingRoutes register(StubServer server, String type) throws Exception {
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/res/raw/daltalix_" + type + "_config.json")), StandardCharsets.UTF_8);
        TrackingRoutes routes = new TrackingRoutes(new JSONObject(shipped));
        server.route("/" + type + "/appcfg.php", routes::answerConfig)
                .route("/" + type + "/tx.io", routes::answerEvents)
                .route("/iomb/base.io", request -> StubServer.Response.empty(204));
        return routes;
    }

    /** The config served from now on. */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** The HTTP status of the following event answers. */
    public void setEventStatus(int status) {
        this.eventStatus = status;
    }

    /** Status codes (e.g. "C2") listed in the next event answer. */
    public void answerNextWith(String... codes) {
        nextCodes.addAll(List.of(codes));
    }

    /** The decoded event requests received, oldest first. */
    public List<JSONObject> batches() {
        return batches;
    }

    private StubServer.Response answerConfig(StubServer.Request request) throws Exception {
        JSONObject library = new JSONObject(request.bodyText()).optJSONObject("library");
        String version = config.optString("configVersion");
        if (library != null && version.equals(library.optString("configVersion"))) {
            return StubServer.Response.empty(304);
        }
        return StubServer.Response.json(200, config.toString());
    }

    private StubServer.Response answerEvents(StubServer.Request request) throws Exception {
        for (String field : request.bodyText().split("&")) {
            if (field.startsWith("ae=")) {
                byte[] gzip = Base64.getDecoder().decode(URLDecoder.decode(field.substring(3), "UTF-8"));
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
                    batches.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        }
        List<String> codes = new ArrayList<>(nextCodes);
        nextCodes.removeAll(codes);
        return StubServer.Response.json(eventStatus, new JSONObject().put("status", new JSONArray(codes)).toString());
    }
}
