/*
 * Route of the local stand-in server (StubServer) for the audio file host, from which
 * app.audio.download.AudioDownloader fetches the offline audios: GET /audio/<id>.mp3 answers with
 * the small file held for that id (an MP3 container holding only an ID3 tag with the title, padded
 * to the file's size: no sound, but a file of known length), GET /audio/moved/<id>.mp3 redirects
 * (302) to /audio/<id>.mp3, any id not held gets 404. Not part of the app: a local test server route.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AudioRoutes {
    public static final String PATH = "/audio/";

    /** id -> file content; every byte below 0x80, as StubServer.Response sends text. */
    private final Map<String, String> files = new ConcurrentHashMap<>();

    private AudioRoutes() {
    }

    public static AudioRoutes register(StubServer server) {
        AudioRoutes routes = new AudioRoutes();
        server.route(PATH, routes::answer);
        return routes;
    }

    /** Holds a file of sizeKb kilobytes for the id, titled with the id; returns its URL path. */
    public String add(String id, int sizeKb) {
        files.put(id, id3File(id, sizeKb * 1024));
        return PATH + id + ".mp3";
    }

    private StubServer.Response answer(StubServer.Request request) {
        if (!"GET".equals(request.method)) {
            return StubServer.Response.empty(405);
        }
        String rest = request.path.substring(PATH.length());
        if (rest.startsWith("moved/")) {
            return StubServer.Response.empty(302).header("Location", PATH + rest.substring("moved/".length()));
        }
        String file = rest.endsWith(".mp3") ? files.get(rest.substring(0, rest.length() - 4)) : null;
        return file == null ? StubServer.Response.empty(404) : new StubServer.Response(200, "audio/mpeg", file);
    }

    /** ID3v2.3 tag with a TIT2 (title) frame and zero padding up to size bytes. */
    private static String id3File(String title, int size) {
        byte[] text = title.getBytes(StandardCharsets.US_ASCII);
        int frameSize = 1 + text.length;
        StringBuilder file = new StringBuilder("ID3\u0003\u0000\u0000");
        int tagSize = size - 10;
        for (int shift = 21; shift >= 0; shift -= 7) {
            file.append((char) ((tagSize >> shift) & 0x7f));
        }
        file.append("TIT2");
        for (int shift = 24; shift >= 0; shift -= 8) {
            file.append((char) ((frameSize >> shift) & 0x7f));
        }
        file.append("\u0000\u0000\u0000").append(title);
        while (file.length() < size) {
            file.append('\u0000');
        }
        return file.toString();
    }
}
