/*
 * Persists queued events as JSON arrays in events.dat and sending.dat under the app's files
 * directory, each written with a CRC through EventFiles and read through the same two routines.
 * Reads return an empty array instead of failing when the session type is not initialized, the
 * file is missing or too large, the CRC does not match, or parsing fails. Writes first tag events
 * with the config's consent when a config is given.
 */
package app.tracking;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

final class EventStore2 {

    private final File eventsFile;
    private final File sendingFile;

    public EventStore2(Context context) {

        File eventsDir = new File(context.getFilesDir(), "daltalix");
        if (eventsDir.exists() == false) {
            eventsDir.mkdirs();
        }
        this.eventsFile = new File(eventsDir, "events.dat");
        this.sendingFile = new File(eventsDir, "sending.dat");
    }

    private JSONArray readArchive(File srcFile, SessionType sessionType) {

        // length() is 0 for a missing file. Example: 2,097,152 bytes gives exactly 2.0, which
        // triggers deletion.
        double _fileSizeMB = (double) srcFile.length() / 1024.0 / 1024.0;
        if (srcFile.exists() && _fileSizeMB >= 2) {
            EventFiles.deleteFileAndCrc(srcFile);
            Logger.error("Deleted archived events, since file size >= 2MB.");
            return new JSONArray(); //an empty array lets new entries be stored
        }

        JSONArray events = new JSONArray();
        // Nothing is read unless EventFiles reports this session type initialized, and in that
        // case the file is left on disk as it is.
        if (srcFile.exists() && EventFiles.isSessionInitialized(sessionType)) {
            StringBuilder contents = new StringBuilder();
            String line;
            try {
                BufferedReader br = new BufferedReader(new FileReader(srcFile));
                try {
                    // Lines are joined without separators, and the CRC is checked against this
                    // joined text.
                    while ((line = br.readLine()) != null) {
                        contents.append(line);
                    }
                } finally {
                    br.close();
                }

                String encodedEvents = contents.toString();
                if (encodedEvents.length() > 0) {
                    // A mismatch deletes the file and its CRC and leaves the empty array as the
                    // result.
                    if (!EventFiles.checkCrc(
                            srcFile,
                            encodedEvents,
                            sessionType)) {
                        Logger.error("CRC check on event archive (" + srcFile.getName() + ") failed! Discarding corrupted events!");
                        EventFiles.deleteFileAndCrc(srcFile);
                    } else {
                        try {
                            // A top-level value that is not an array fails the cast, is caught by
                            // the next handler, and leaves the empty array.
                            events = (JSONArray) new JSONTokener(encodedEvents).nextValue();
                        } catch (JSONException e) {
                            Logger.error(e + " when parsing events(" + srcFile.getName() + "):" + e.getMessage());
                        } catch (Exception e) {
                            Logger.error(e + " when parsing events(" + srcFile.getName() + "):" + e.getMessage());
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Logger.error(e + " when unarchiving events(" + srcFile.getName() + "):" + e.getMessage());
            } catch (IOException e) {
                Logger.error(e + " when unarchiving events(" + srcFile.getName() + "):" + e.getMessage());
            } catch (AssertionError e) {
                Logger.error(e + " when unarchiving events(" + srcFile.getName() + "):" + e.getMessage());
            } catch (Exception e) {
                Logger.error(e + " when unarchiving events(" + srcFile.getName() + "):" + e.getMessage());
            }
        }

        return events;
    }

    private boolean writeArchive(File dstFile, JSONArray events, ConfigFile config) {
        if (config != null) {
            // With a config, every write is consent-tagged before the text is written with its
            // CRC.
            events = ConsentTagger.tagEvents(events, config.getConsent());
        }
        return EventFiles.writeFileWithCrc(dstFile, events.toString());
    }

    JSONArray loadEvents(SessionType sessionType) {
        return readArchive(this.eventsFile, sessionType);
    }

    boolean storeEvents(JSONArray events, ConfigFile config) {
        // Null input returns false without touching the file.
        return events != null && writeArchive(this.eventsFile, events, config);
    }

    JSONArray loadSendingEvents(SessionType sessionType) {
        return readArchive(this.sendingFile, sessionType);
    }

    void clearSending() {
        // Deletes both the file and its CRC, and only when sending.dat exists.
        if (this.hasSending()) {
            EventFiles.deleteFileAndCrc(this.sendingFile);
        }
    }

    boolean storeSending(JSONArray sending, ConfigFile config) {
        return sending != null && writeArchive(this.sendingFile, sending, config);
    }

    boolean hasSending() {
        return this.sendingFile.exists();
    }
}
