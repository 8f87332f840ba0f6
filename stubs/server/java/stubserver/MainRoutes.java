/*
 * Stand-in for the website the main screen's web views show (home_url of application.properties):
 * GET / is the home page, /onboarding/ the onboarding page, any other path an article. Each page
 * talks to the app the way the site does, through the JavaScript interface "androidBridge": it
 * reports WebViewReady and its page context, the article offers sharing, the onboarding page submits
 * its push tags. Not part of the app: a local test server route.
 */
package stubserver;

public final class MainRoutes {

    private MainRoutes() {
    }

    /** Serves the pages below "/" (longer prefixes of other routes still win). */
    public static void register(StubServer server) {
        server.route("/", request -> {
            if (request.path.equals("/")) {
                return page("Startseite", "{\"isSharingEnabled\":false,\"url\":\"/\"}", "<a href=\"/politik/ein-artikel\">Ein Artikel</a>");
            }
            if (request.path.startsWith("/onboarding")) {
                return page("Willkommen", "{\"url\":\"/onboarding/\"}",
                        "<button onclick='androidBridge.sendMessage(JSON.stringify({id:\"SubmitOnboarding\","
                                + "pushTags:[{tag:\"elf_liveticker\",isSubscribed:true},"
                                + "{tag:\"elf_eilmeldung\",isSubscribed:false}],postponePermissionDialog:false}))'>Los geht's</button>");
            }
            String title = request.path.substring(1);
            return page(title, "{\"isSharingEnabled\":true,\"isBookmarkEnabled\":true,\"url\":\"" + request.path + "\"}",
                    "<button onclick='androidBridge.sendMessage(JSON.stringify({id:\"ShareLink\",title:document.title,"
                            + "link:location.href}))'>Teilen</button>");
        });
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
