/*
 * Keeps the queue state of a session across background phases: persist (on entering the
 * background) stores when the queue was left, restore (on returning to the foreground) reads it
 * back, logs how long the queue stood still and removes the record. The events themselves are
 * archived by EventStore2.
 */
package app.tracking;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

final class EventStore_Legacy {
    private final SessionType sessionType;

    EventStore_Legacy(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    private File stateFile(Context context) {
        File dir = new File(context.getFilesDir(), "daltalix");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, ConfigUrls.getUrlPrefix(sessionType) + "queue.state");
    }

    void persist(Context context) {
        EventFiles.writeFileWithCrc(stateFile(context), String.valueOf(System.currentTimeMillis()));
    }

    void restore(Context context) {
        File file = stateFile(context);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String stored = br.readLine();
            if (stored != null && EventFiles.checkCrc(file, stored, sessionType)) {
                long seconds = (System.currentTimeMillis() - Long.parseLong(stored)) / 1000L;
                Logger.verbose(String.format("<%s> Event queue restored after %d s in background.", sessionType.value, seconds));
            }
        } catch (Exception e) {
            Logger.warn(e + " when restoring the event queue state: " + e.getMessage());
        }
        EventFiles.deleteFileAndCrc(file);
    }
}
