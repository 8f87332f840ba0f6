/*
 * Route of the local stand-in server (StubServer) for the audio playlist sync server, under the path
 * of the app's setting (home_url + property playlist_sync, i.e. "/api/playlist/sync"), as
 * app.playlistsync.PlaylistSync calls it: a PUT with the whole playlist of a device as JSON
 * {uuid, timestamp (ms), clips[...]} is kept as that device's playlist and answered with 204; a GET
 * answers with the newest playlist held (highest timestamp, whichever device sent it), or with an
 * empty object while none is held. Not part of the app: a local test server route.
 */
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PlaylistSyncRoutes {
    public static final String PATH = "/api/playlist/sync";

    /** The last playlist each device (uuid) sent. */
    private final Map<String, JSONObject> playlists = new ConcurrentHashMap<>();

    private PlaylistSyncRoutes() {
    }

    public static PlaylistSyncRoutes register(StubServer server) {
        PlaylistSyncRoutes routes = new PlaylistSyncRoutes();
        server.route(PATH, routes::answer);
        return routes;
    }

    /** The playlist held for a device, or null. */
    public JSONObject playlistOf(String uuid) {
        return playlists.get(uuid);
    }

    private StubServer.Response answer(StubServer.Request request) throws Exception {
        if ("PUT".equals(request.method)) {
            JSONObject playlist = new JSONObject(request.bodyText());
            if (!playlist.has("uuid") || !playlist.has("timestamp") || !playlist.has("clips")) {
                return StubServer.Response.json(400, "{\"error\":\"uuid, timestamp and clips required\"}");
            }
            playlists.put(playlist.getString("uuid"), playlist);
            return StubServer.Response.empty(204);
        }
        if ("GET".equals(request.method)) {
            JSONObject newest = null;
            for (JSONObject playlist : playlists.values()) {
                if (newest == null || playlist.getLong("timestamp") > newest.getLong("timestamp")) {
                    newest = playlist;
                }
            }
            return StubServer.Response.json(200, newest == null ? "{}" : newest.toString());
        }
        return StubServer.Response.empty(405);
    }
}
