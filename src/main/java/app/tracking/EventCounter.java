/*
 * Keeps a running total of dropped events in a JSON object that is stored in a file under the
 * app's files directory. load reads the file and checks its CRC. If the file is missing, empty,
 * corrupt or unparsable, load falls back to an empty object. addDroppedEvents updates the
 * in-memory object and then rewrites the whole file through save.
 */
package app.tracking;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EventCounter {
    private final Context context;
    private final JSONObject stats;

    private EventCounter(Context context, JSONObject stats) {
        this.context = context;
        this.stats = stats;
    }

    static EventCounter load(Context context, SessionType sessionType) {
        File files = new File(context.getFilesDir(), "daltalix");
        FileInputStream inputStream = null;

        try {
            // Read the stats from file
            String statsFileName = "9373037302820";
            File statsFile = new File(files, statsFileName);

            inputStream = new FileInputStream(statsFile);
            // The "\\A" delimiter makes next() return the whole stream as one token; an empty file
            // makes next() throw instead, which the generic catch below logs.
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String data = scanner.next();

            if(data.length() > 0) {
                if(EventFiles.checkCrc(statsFile, data, sessionType)) {
                    try {
                        // If the text parses to something other than an object, the cast throws
                        // ClassCastException, the generic catch logs it, and an empty counter is
                        // returned.
                        return new EventCounter(context, (JSONObject)new JSONTokener(data).nextValue());
                    } catch (JSONException e) {
                        Logger.error(e + " when parsing iol stats("+statsFile.getName()+"):" + e.getMessage());
                    } catch (Exception e) {
                        Logger.error(e + " when parsing iol stats("+statsFile.getName()+"):" + e.getMessage());
                    }
                } else {
                    Logger.error("CRC check on iol stats(" + statsFile.getName() + ") failed! Discarding corrupted events!");
                }
            }
        } catch (FileNotFoundException e) {
            // Ignore

        } catch (Exception e) {
            Logger.error(e + " when reading iol stats: " + e.getMessage());

        } finally {
            try { if(inputStream != null) inputStream.close(); } catch (IOException e) { DebugLog.logDebug(e + " while closing IOLStats inputstream"); }
        }

        // Every failure path ends here, so the count restarts from zero rather than failing the
        // caller.
        return new EventCounter(context, new JSONObject());
    }

    private static void save(Context context, JSONObject object) {
        // Write the stats to file
        String statsFileName = "9373037302820";
        File files = new File(context.getFilesDir(), "daltalix");

        // load never creates the directory, so the first save has to.
        if(!files.exists()) {
            files.mkdirs();
        }
        File statsFile = new File(files, statsFileName);

        EventFiles.writeJson(statsFile, object);
    }

    long getDroppedEvents() {
        // A missing key reads as 0, so an empty counter starts from zero.
        return stats.optLong("overallDroppedEvents", 0);
    }

    void addDroppedEvents(long dropped) {
        Logger.debugTagged("DaltaLix", "Add " + dropped + " dropped events");

        // For example, a stored 5 plus 3 dropped gives 8; the sign of dropped is not checked.
        long fullCount = getDroppedEvents() + dropped;
        try {
            stats.put("overallDroppedEvents", fullCount);
        } catch (JSONException e) {
            Logger.error(e + " when incrementing overallDroppedEvents: " + e.getMessage());
        } catch (Exception e) {
            Logger.error(e + " when incrementing overallDroppedEvents: " + e.getMessage());
        }
        // The file is rewritten on every call, even when the put failed.
        save(context, stats);
    }
}
