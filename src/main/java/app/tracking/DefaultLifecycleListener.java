/*
 * Keeps a marker file in the daltalix folder across lifecycle calls: onStart removes it and
 * onStop creates it. An onStop that finds it already present sends a Crashed event to all
 * sessions.
 */
package app.tracking;

import android.content.Context;

import java.io.File;
import java.io.IOException;

class DefaultLifecycleListener implements LifecycleListener {
    /**
     * Resolved from the first context passed in and reused for every later call, whatever context
     * those calls bring.
     */
    private static File lockFile = null;

    private static File getLockFile(Context context) {
        if (lockFile == null) {
            File configDir = new File(context.getFilesDir(), "daltalix");
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            lockFile = new File(configDir, "daltalix.lock");
        }

        return lockFile;
    }

    @Override
    public void onStart(Context context) {
        File lockFile = getLockFile(context);
        if (lockFile.exists()) {
            lockFile.delete();
        }
    }

    @Override
    public void onPause(Context context) {
        // nothing to do here
    }

    @Override
    public void onStop(Context context) {
        File lockFile = getLockFile(context);
        // The file can only be present here when onStop runs again without an onStart deleting it
        // in between; this branch reports that case.
        if (lockFile.exists()) {
            // crash occurred
            BaseSession.logToSessions(new SessionEvent(SessionEvent.EventType.Crashed));
        } else {
            try {
                lockFile.createNewFile();
            } catch (IOException e) {
                Logger.warn(e + " when creating crash log file:" + e.getMessage());
            } catch (Exception e) {
                Logger.warn(e + " when creating crash log file:" + e.getMessage());
            }
        }
    }
}
