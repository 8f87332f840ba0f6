/*
 * Routes of the local stand-in server (StubServer) for the publication server of the offline
 * library (offline.publication.PublicationDownloader), which can't be had. The page's triggerDownload
 * hands the app a download URL and a meta URL; on this server they are
 *   GET /publications/<id>.html        the issue as one HTML document, a section per page (anchors page-1, ...)
 *   GET /publications/<id>.json        its metadata: periodical{periodical,title}, issue, volume, title,
 *                                      sub_title, image, publish_date (Unix seconds)
 *   GET /publications/images/<id>.jpg  the title image named in the metadata
 * all built from the small table below; an unknown id gets 404. Not part of the app: a test server route.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class PublicationRoutes {

    /** One issue: periodical id and title, issue number, volume, title, subtitle, publish date, pages (heading, text). */
    private record Issue(String periodical, String periodicalTitle, int issue, String volume, String title,
                         String subTitle, String publishDate, List<String[]> pages) {}

    private static final Map<String, Issue> ISSUES = new LinkedHashMap<>();

    static {
        ISSUES.put("elf-2026-12", new Issue("elf", "Elf Freunde", 12, "2026", "Die Saison der Aufsteiger",
                "Wie kleine Vereine die Liga aufmischen", "2026-11-26", List.of(
                        new String[] {"Editorial", "Liebe Leserinnen und Leser, selten war eine Hinrunde so offen."},
                        new String[] {"Titelgeschichte", "Drei Aufsteiger, drei Wege nach oben: ein Besuch bei den Überraschungen."},
                        new String[] {"Interview", "Der Trainer des Tabellenzweiten über Pressing und Geduld."})));
        ISSUES.put("elf-2026-11", new Issue("elf", "Elf Freunde", 11, "2026", "Flutlicht",
                "Abendspiele und ihre Geschichten", "2026-10-29", List.of(
                        new String[] {"Editorial", "Unter Flutlicht wird aus einem Spiel ein Ereignis."},
                        new String[] {"Reportage", "Eine Nacht im Stadion, vom Aufbau bis zum Abpfiff."})));
    }

    private PublicationRoutes() {}

    /** Registers the routes below /publications/. */
    public static void register(StubServer server) {
        server.route("/publications/", PublicationRoutes::answer);
    }

    /** The download and meta URLs of an issue of the table, as the page hands them to the app. */
    public static String downloadUrl(StubServer server, String id) {
        return server.url() + "/publications/" + id + ".html";
    }

    public static String metaUrl(StubServer server, String id) {
        return server.url() + "/publications/" + id + ".json";
    }

    private static StubServer.Response answer(StubServer.Request request) throws Exception {
        final String rest = request.path.substring("/publications/".length());
        final String name = rest.substring(rest.lastIndexOf('/') + 1);
        final Issue issue = name.contains(".") ? ISSUES.get(name.substring(0, name.indexOf('.'))) : null;
        if (!"GET".equals(request.method) || issue == null) {
            return new StubServer.Response(404, "text/plain", "no publication " + request.path);
        }
        final String base = "http://" + request.headers.getFirst("Host");
        final String id = name.substring(0, name.indexOf('.'));
        if (rest.equals("images/" + id + ".jpg")) {
            return new StubServer.Response(200, "image/jpeg", image(id.hashCode()));
        } else if (rest.equals(id + ".json")) {
            return StubServer.Response.json(200, meta(id, issue, base).toString());
        } else if (rest.equals(id + ".html")) {
            return new StubServer.Response(200, "text/html; charset=utf-8", html(issue));
        }
        return new StubServer.Response(404, "text/plain", "no publication " + request.path);
    }

    private static JSONObject meta(String id, Issue issue, String base) throws Exception {
        return new JSONObject()
                .put("periodical", new JSONObject().put("periodical", issue.periodical()).put("title", issue.periodicalTitle()))
                .put("issue", issue.issue())
                .put("volume", issue.volume())
                .put("title", issue.title())
                .put("sub_title", issue.subTitle())
                .put("image", base + "/publications/images/" + id + ".jpg")
                .put("publish_date", LocalDate.parse(issue.publishDate()).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
    }

    private static String html(Issue issue) {
        final StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(issue.periodicalTitle() + " " + issue.issue() + "/" + issue.volume()))
                .append("</title></head><body><h1>").append(escape(issue.title())).append("</h1><nav>");
        for (int i = 1; i <= issue.pages().size(); i++) {
            html.append("<a href=\"#page-").append(i).append("\">").append(escape(issue.pages().get(i - 1)[0])).append("</a> ");
        }
        html.append("</nav>");
        for (int i = 1; i <= issue.pages().size(); i++) {
            final String[] page = issue.pages().get(i - 1);
            html.append("<section id=\"page-").append(i).append("\"><h2>").append(escape(page[0])).append("</h2><p>")
                    .append(escape(page[1])).append("</p></section>");
        }
        return html.append("</body></html>").toString();
    }

    private static byte[] image(int seed) throws Exception {
        final BufferedImage img = new BufferedImage(36, 48, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(new Color(seed & 0xFFFFFF));
        g.fillRect(0, 0, 36, 48);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
