/*
 * Stand-in for the website the main screen's web views show (home_url of application.properties):
 * GET / is the home page, the paths of SECTIONS section pages (the pages of tabs 2 to 5 and the
 * magazine sheet's issue list, as application.properties names them), /onboarding/ the onboarding
 * page, any other path an article. Each page talks to the app the way the site does, through the
 * JavaScript interface "androidBridge": it reports WebViewReady and its page context (whose url is
 * the absolute page url), the article offers sharing, the onboarding page submits its push tags.
 * Not part of the app: a local test server route.
 */
package stubserver;

import java.util.Map;

public final class MainRoutes {

    /** Section pages, path -> title: tab_02..05_relative_url and issues_drawer_relative_url of application.properties. */
    private static final Map<String, String> SECTIONS = Map.of("/nachrichten/", "Nachrichten", "/magazin/", "Magazin",
            "/audiothek/", "Audio", "/mehr/", "Mehr", "/magazin/ausgaben/", "Ausgaben");

    private MainRoutes() {
    }

    /** Serves the pages below "/" (longer prefixes of other routes still win). */
    public static void register(StubServer server) {
        server.route("/", request -> {
            if (request.path.equals("/")) {
                return page("Startseite", "{\"isSharingEnabled\":false,\"url\":\"" + url(request) + "\"}", "<a href=\"/politik/ein-artikel\">Ein Artikel</a>");
            }
            if (SECTIONS.containsKey(request.path)) {
                return page(SECTIONS.get(request.path), "{\"isSharingEnabled\":false,\"url\":\"" + url(request) + "\"}",
                        "<a href=\"" + request.path + "ein-artikel\">Ein Artikel</a>");
            }
            if (request.path.startsWith("/onboarding")) {
                return page("Willkommen", "{\"url\":\"" + url(request) + "\"}",
                        "<button onclick='androidBridge.sendMessage(JSON.stringify({id:\"SubmitOnboarding\","
                                + "pushTags:[{tag:\"elf_liveticker\",isSubscribed:true},"
                                + "{tag:\"elf_eilmeldung\",isSubscribed:false}],postponePermissionDialog:false}))'>Los geht's</button>");
            }
            String title = request.path.substring(1);
            return page(title, "{\"isSharingEnabled\":true,\"isBookmarkEnabled\":true,\"url\":\"" + url(request) + "\"}",
                    "<button onclick='androidBridge.sendMessage(JSON.stringify({id:\"ShareLink\",title:document.title,"
                            + "link:location.href}))'>Teilen</button>");
        });
    }

    /** The absolute url of the requested page, as the site names it in its page context. */
    private static String url(StubServer.Request request) {
        return "http://" + request.headers.getFirst("Host") + request.path;
    }

    private static StubServer.Response page(String title, String pageContext, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h1>" + title + "</h1>" + body
                + "<script>if (window.androidBridge) {"
                + "androidBridge.sendMessage('{\"id\":\"WebViewReady\"}');"
                + "androidBridge.sendPageContext('" + pageContext + "');}</script>"
                + "</body></html>";
        return new StubServer.Response(200, "text/html; charset=utf-8", html);
    }
}
