/*
 * Route of the local stand-in server (StubServer) for the Android Auto library feed, under the paths of the
 * app's settings (home_url + the android_auto_* properties, i.e. "/api/auto/..."), as app.auto.AutoUrlBuilder
 * composes them and app.auto.AutoLibraryParser reads them: current clips and TTS articles ({clips}), podcasts
 * ({podcasts}) and a podcast's clips, periodicals ({periodicals} with their volumes), a volume's issues and the
 * latest issues ({issues}), an issue's clips. Every answer carries totalCount and pageSize; a path ending in
 * "pagesizeN/cursorM/" gets page M of N items. Answers from its own small table. Not part of the app.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AutoRoutes {
    public static final String PATH = "/api/auto/";

    private static final Pattern PAGE = Pattern.compile("pagesize(\\d+)/cursor(\\d+)/$");
    private static final Pattern PODCAST_CLIPS = Pattern.compile("podcasts/([^/]+)/clips/");
    private static final Pattern VOLUME_ISSUES = Pattern.compile("periodicals/([^/]+)/volumes/([^/]+)/issues/");
    private static final Pattern ISSUE_CLIPS = Pattern.compile("issue/([^/]+)/clips/");

    /** The catalogue: clips are {id, kind, owner, headline, kicker, flags}; kind current/tts/podcast/issue; a clip
     *  without flags has none (null), else an array ("": empty). */
    private final List<JSONObject> clips = new ArrayList<>();
    private final List<JSONObject> podcasts = new ArrayList<>();
    private final List<JSONObject> issues = new ArrayList<>();
    private final JSONArray periodicals = new JSONArray();

    private AutoRoutes() throws Exception {
        clip("c1", "current", "", "Wahl in Berlin: Die Koalition steht", "Politik", "Elfclub");
        clip("c2", "current", "", "Das Wetter am Wochenende", "Wetter", null);
        clip("t1", "tts", "", "Warum die Mieten steigen", "Wohnen", null);
        podcasts.add(new JSONObject().put("id", "p1").put("title", "Die Lage").put("totalClips", 2));
        podcasts.add(new JSONObject().put("id", "p2").put("title", "Leerer Podcast").put("totalClips", 0));
        clip("p1a", "podcast", "p1", "Lage am Morgen", "Die Lage", "");
        clip("p1b", "podcast", "p1", "Lage am Abend", "Die Lage", "");
        periodicals.put(new JSONObject().put("periodical", "mag").put("title", "Magazin")
                .put("volumes", new JSONArray().put("2026").put("2025")));
        issues.add(new JSONObject().put("id", "i52").put("periodical", "mag").put("volume", "2026").put("issue", "52"));
        issues.add(new JSONObject().put("id", "i51").put("periodical", "mag").put("volume", "2026").put("issue", "51"));
        clip("i52a", "issue", "i52", "Titelgeschichte", "Magazin 52", "");
    }

    public static AutoRoutes register(StubServer server) throws Exception {
        AutoRoutes routes = new AutoRoutes();
        server.route(PATH, routes::answer);
        return routes;
    }

    private void clip(String id, String kind, String owner, String headline, String kicker, String flag) throws Exception {
        JSONObject clip = new JSONObject().put("id", id).put("hasAccess", true).put("headline", headline)
                .put("kicker", kicker).put("audioUrl", "http://127.0.0.1:8080/audio/" + id + ".mp3").put("duration", 300)
                .put("kind", kind).put("owner", owner);
        if (flag != null) {
            clip.put("flags", flag.isEmpty() ? new JSONArray() : new JSONArray().put(flag));
        }
        if ("issue".equals(kind)) {
            clip.put("issueTitle", kicker);
        }
        clips.add(clip);
    }

    private List<JSONObject> clipsOf(String kind, String owner) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject clip : clips) {
            if (kind.equals(clip.optString("kind")) && owner.equals(clip.optString("owner"))) {
                result.add(clip);
            }
        }
        return result;
    }

    private StubServer.Response answer(StubServer.Request request) throws Exception {
        if (!"GET".equals(request.method)) {
            return StubServer.Response.empty(405);
        }
        Matcher page = PAGE.matcher(request.path);
        boolean paged = page.find();
        String path = (paged ? request.path.substring(0, page.start()) : request.path).substring(PATH.length());
        String key;
        List<JSONObject> list;
        Matcher m;
        if (path.equals("current-entries/")) {
            key = "clips";
            list = clipsOf("current", "");
        } else if (path.equals("tts-articles/")) {
            key = "clips";
            list = clipsOf("tts", "");
        } else if (path.equals("podcasts/")) {
            key = "podcasts";
            list = podcasts;
        } else if ((m = PODCAST_CLIPS.matcher(path)).matches()) {
            key = "clips";
            list = clipsOf("podcast", m.group(1));
        } else if (path.equals("periodicals/")) {
            return StubServer.Response.json(200, new JSONObject().put("periodicals", periodicals)
                    .put("totalCount", periodicals.length()).put("pageSize", 100).toString());
        } else if ((m = VOLUME_ISSUES.matcher(path)).matches()) {
            key = "issues";
            list = new ArrayList<>();
            for (JSONObject issue : issues) {
                if (issue.getString("periodical").equals(m.group(1)) && issue.getString("volume").equals(m.group(2))) {
                    list.add(issue);
                }
            }
        } else if (path.equals("latest-issues/")) {
            key = "issues";
            list = issues;
        } else if ((m = ISSUE_CLIPS.matcher(path)).matches()) {
            key = "clips";
            list = clipsOf("issue", m.group(1));
        } else {
            return StubServer.Response.empty(404);
        }
        int pageSize = paged ? Integer.parseInt(page.group(1)) : 100;
        int cursor = paged ? Integer.parseInt(page.group(2)) : 1;
        JSONArray items = new JSONArray();
        for (int i = (cursor - 1) * pageSize; i < Math.min(list.size(), cursor * pageSize); i++) {
            items.put(list.get(i));
        }
        return StubServer.Response.json(200, new JSONObject().put(key, items).put("totalCount", list.size())
                .put("pageSize", pageSize).toString());
    }
}
