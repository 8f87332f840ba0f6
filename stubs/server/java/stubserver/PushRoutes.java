/*
 * Routes of the local stand-in server (StubServer) for the push servers, under the paths of the
 * app's settings in src/main/assets/application.properties (push_api_url, push_topics_url,
 * sports_push_topics_url). Not part of the app: a local test server route.
 *
 * The push delivery API (PushApiClient.postRequest): POST /push-api/{list,set,reg,ureg} with a
 * JSON body {appId, platformId, deviceId, tagSourceId: [...]} and Basic auth. It keeps a tag set
 * per deviceId: list answers a JSON array of {sourceId}, set replaces the set, reg adds to it,
 * ureg removes the named tags (all of them when none are named); success is 200 "OK", a failure
 * {"error": ...} with its status. The topic lists: GET /push/topics.json (editorial, as
 * PushTopicParser reads it: {simple: [{name, default, description, token}], channels: [{name,
 * token}]}) and GET /push/sports-topics.json (as SportsPushRequest reads it: {teams: [{name,
 * token}], matches: [{name, token}]}), both built from the small tables below.
 */
package stubserver;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushRoutes {

    /** Editorial topics: name, default on, description, token. */
    private static final String[][] SIMPLE = {
            {"Eilmeldungen", "true", "Die wichtigsten Nachrichten sofort", "elf_eilmeldung"},
            {"Neues Heft", "true", "Wenn die neue Ausgabe erscheint", "elf_11freunde_issue"},
            {"Liveticker", "false", "Tore und Wechsel aus laufenden Spielen", "elf_liveticker"},
            {"Empfehlungen", "false", "Lesetipps der Redaktion", "elf_recommendation"},
    };
    /** Editorial channels (rubrics): name, token. */
    private static final String[][] CHANNELS = {
            {"Bundesliga", "elf_bundesliga"},
            {"Europapokal", "elf_europapokal"},
            {"Frauenfußball", "elf_frauen"},
    };
    private static final String[][] TEAMS = {
            {"Borussia Dortmund", "te_bvb"},
            {"FC St. Pauli", "te_stpauli"},
            {"1. FC Union Berlin", "te_union"},
    };
    private static final String[][] MATCHES = {
            {"Dortmund – St. Pauli", "ma_bvb_stpauli"},
    };

    private final Map<String, Set<String>> tagsByDevice = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private PushRoutes() {
    }

    public static PushRoutes register(StubServer server) {
        PushRoutes routes = new PushRoutes();
        server.route("/push-api/", routes::answerApi)
                .route("/push/topics.json", request -> StubServer.Response.json(200, editorialTopics().toString()))
                .route("/push/sports-topics.json", request -> StubServer.Response.json(200, sportsTopics().toString()));
        return routes;
    }

    /** The tags the server holds for a device (empty when it knows none). */
    public Set<String> tags(String deviceId) {
        return new TreeSet<>(tagsByDevice.getOrDefault(deviceId, Set.of()));
    }

    /** Sets the tags the server holds for a device, as an earlier registration would have. */
    public void setTags(String deviceId, Set<String> tags) {
        tagsByDevice.put(deviceId, new TreeSet<>(tags));
    }

    /** From now on requests of this type ("list", "set", "reg", "ureg") fail with the status. */
    public void fail(String requestType, int status) {
        failures.put(requestType, status);
    }

    private StubServer.Response answerApi(StubServer.Request request) throws Exception {
        String type = request.path.substring("/push-api/".length());
        String auth = request.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return error(401, "missing credentials");
        }
        if (failures.containsKey(type)) {
            return error(failures.get(type), type + " not available");
        }
        JSONObject body = new JSONObject(request.bodyText());
        String deviceId = body.optString("deviceId", "");
        if (deviceId.isEmpty()) {
            return error(400, "deviceId missing");
        }
        Set<String> named = new TreeSet<>();
        JSONArray tagArray = body.optJSONArray("tagSourceId");
        for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
            named.add(tagArray.getString(i));
        }
        Set<String> held = tagsByDevice.computeIfAbsent(deviceId, id -> new TreeSet<>());
        synchronized (held) {
            switch (type) {
                case "list":
                    JSONArray list = new JSONArray();
                    for (String tag : held) {
                        list.put(new JSONObject().put("sourceId", tag));
                    }
                    return StubServer.Response.json(200, list.toString());
                case "set":
                    held.clear();
                    held.addAll(named);
                    break;
                case "reg":
                    held.addAll(named);
                    break;
                case "ureg":
                    if (named.isEmpty()) {
                        held.clear();
                    } else {
                        held.removeAll(named);
                    }
                    break;
                default:
                    return error(404, "unknown request " + type);
            }
        }
        return new StubServer.Response(200, "text/plain", "OK");
    }

    private static StubServer.Response error(int status, String message) throws Exception {
        return StubServer.Response.json(status, new JSONObject().put("error", message).toString());
    }

    private static JSONObject editorialTopics() throws Exception {
        JSONArray simple = new JSONArray();
        for (String[] topic : SIMPLE) {
            simple.put(new JSONObject().put("name", topic[0]).put("default", Boolean.parseBoolean(topic[1]))
                    .put("description", topic[2]).put("token", topic[3]));
        }
        return new JSONObject().put("simple", simple).put("channels", named(CHANNELS));
    }

    private static JSONObject sportsTopics() throws Exception {
        return new JSONObject().put("teams", named(TEAMS)).put("matches", named(MATCHES));
    }

    private static JSONArray named(String[][] rows) throws Exception {
        JSONArray array = new JSONArray();
        for (String[] row : rows) {
            array.put(new JSONObject().put("name", row[0]).put("token", row[1]));
        }
        return array;
    }
}
