/*
 * Stand-in for the website's RSS feeds read by the home-screen widgets (app.feed.FeedReader):
 * serves GET /feeds/<name>.rss for the feed names of R.array.rssFeedsUrls (news, politik,
 * wirtschaft, sport, kultur) and the row images GET /feeds/images/<name>.jpg. The documents are
 * built from the small table below, dated relative to now; links point back at the host the
 * request came to. Served through handle (an HttpServer context of its own) or register (a route
 * of StubServer). Not part of the app: a local test server route.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class FeedRoutes {

    /** One feed entry: kicker, headline, teaser, minutes before now, RSS category, paid. */
    private record Entry(String kicker, String headline, String teaser, int minutesAgo, String category, boolean paid) {}

    private static final Map<String, List<Entry>> FEEDS = new LinkedHashMap<>();

    static {
        FEEDS.put("politik", List.of(
                new Entry("Bundestag", "Haushalt für das kommende Jahr beschlossen", "Nach langer Debatte stimmt die Mehrheit zu.", 12, "Politik", false),
                new Entry("Europa", "Gipfel einigt sich auf gemeinsame Linie", "Die Staats- und Regierungschefs verhandelten bis in die Nacht.", 95, "Politik", true),
                new Entry("Kommunen", "Städte fordern mehr Geld für Schulen", "Der Sanierungsbedarf wächst weiter.", 60 * 26, "Politik", false)));
        FEEDS.put("wirtschaft", List.of(
                new Entry("Konjunktur", "Industrie meldet mehr Aufträge", "Vor allem aus dem Ausland kommt Nachfrage.", 40, "Wirtschaft", false),
                new Entry("Energie", "Strompreise sinken zum Jahreswechsel", "Viele Versorger geben günstigere Einkaufspreise weiter.", 60 * 5, "Wirtschaft", true)));
        FEEDS.put("sport", List.of(
                new Entry("Fußball", "Aufsteiger gewinnt das Derby", "Ein spätes Tor entscheidet die Partie.", 25, "Video", false),
                new Entry("Wintersport", "Zwei Podestplätze zum Saisonauftakt", "Das Team zeigt sich in guter Form.", 60 * 50, "Sport", false)));
        FEEDS.put("kultur", List.of(
                new Entry("Kino", "Festival kürt seinen Gewinnerfilm", "Die Jury lobt die leise Erzählweise.", 3, "Kultur", false),
                new Entry("Literatur", "Neuer Roman über eine Küstenstadt", "Eine Familiengeschichte über drei Generationen.", 60 * 24 * 40, "Kultur", true)));
        // the home page feed: the newest entries of all sections
        List<Entry> news = new java.util.ArrayList<>();
        FEEDS.values().forEach(section -> news.add(section.get(0)));
        news.add(FEEDS.get("politik").get(1));
        FEEDS.put("news", List.copyOf(news));
    }

    private FeedRoutes() {}

    /** Handles the requests below /feeds/ (register it for that context). */
    public static void handle(final HttpExchange ex) {
        try {
            final StubServer.Response r = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Host"));
            send(ex, r.status, r.headers.get("Content-Type"), r.body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            ex.close();
        }
    }

    /** The same answers as a route of the stand-in server, below /feeds/. */
    public static void register(final StubServer server) {
        server.route("/feeds/", request -> answer(request.method, request.path, request.headers.getFirst("Host")));
    }

    private static StubServer.Response answer(final String method, final String path, final String host) throws IOException {
        final String rest = path.substring(path.indexOf("/feeds/") + "/feeds/".length());
        if (!"GET".equals(method)) {
            return new StubServer.Response(405, "text/plain", "method not allowed");
        } else if (rest.startsWith("images/") && rest.endsWith(".jpg")) {
            return new StubServer.Response(200, "image/jpeg", image(rest.hashCode()));
        } else if (rest.endsWith(".rss") && FEEDS.containsKey(rest.substring(0, rest.length() - 4))) {
            final String name = rest.substring(0, rest.length() - 4);
            return new StubServer.Response(200, "application/rss+xml; charset=utf-8", rss(name, "http://" + host));
        }
        return new StubServer.Response(404, "text/plain", "no feed " + path);
    }

    /** An RSS 2.0 document with the elements FeedReader reads (title "kicker: headline", link, guid, pubDate, category, topic, enclosure, access). */
    static String rss(final String name, final String base) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(escape(name)).append("</title><link>").append(base).append("/</link>");
        final ZonedDateTime now = ZonedDateTime.now();
        for (Entry e : FEEDS.get(name)) {
            final String slug = slug(e.headline());
            final String link = base + "/" + slug(e.category()) + "/" + slug + ".html";
            xml.append("<item>")
                    .append("<title>").append(escape(e.kicker() + ": " + e.headline())).append("</title>")
                    .append("<link>").append(escape(link)).append("</link>")
                    .append("<guid>").append(escape(link)).append("</guid>")
                    .append("<description>").append(escape(e.teaser())).append("</description>")
                    .append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(now.minusMinutes(e.minutesAgo()))).append("</pubDate>")
                    .append("<category>").append(escape(e.category())).append("</category>")
                    .append("<topic>").append(escape(e.kicker())).append("</topic>")
                    .append("<enclosure type=\"image/jpeg\" length=\"0\" url=\"").append(escape(base + "/feeds/images/" + slug + "-thumbsmall-.jpg")).append("\"/>")
                    .append("<access>").append(e.paid() ? "paid" : "free").append("</access>")
                    .append("</item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    private static byte[] image(final int seed) throws IOException {
        final BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(new Color(seed & 0xFFFFFF));
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static String slug(final String text) {
        return text.toLowerCase(Locale.GERMAN).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }

    private static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(final HttpExchange ex, final int status, final String type, final byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
