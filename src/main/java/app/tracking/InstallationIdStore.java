/*
 * Provides an identifier that lasts across app launches. On the first request it makes sure a
 * folder exists under the app's files directory and writes a random UUID to a file there if the
 * file is missing. It then reads the file back and caches the text in a static field, so later
 * calls skip the disk.
 */
package app.tracking;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

abstract class InstallationIdStore {

    /**
     * Stays null until a read succeeds; after a failure the error is logged, null is returned and
     * the next call tries again.
     */
    private static String installationId;

    public static String getInstallationId(Context context) {
        if (installationId == null) {
            File daltalixDirectory = new File(context.getFilesDir(), "daltalix");

            // create the daltalix directory if it does not exist yet
            if (!daltalixDirectory.exists()) {
                daltalixDirectory.mkdirs();
            }

            File installationIdFile = new File(daltalixDirectory, "installation.id");

            try {
                // installationId file does not exist:
                // -> create the installationId file with a new uuid.
                if (!installationIdFile.exists()) {
                    // Only a missing file gets a new UUID; an existing file is read as it is,
                    // which keeps the same id on every launch.
                    created(installationIdFile);
                }
                installationId = read(installationIdFile);
            } catch (Exception e) {
                Logger.error(e + " when reading/writing installationId: " + e.getMessage());
            }
        }
        return installationId;
    }

    private static String read(File installationIdFile) throws IOException {
        RandomAccessFile file = new RandomAccessFile(installationIdFile, "r");

        // The buffer is sized to the whole file, so the returned string is the full file content:
        // a 36-character UUID when it was written by created.
        byte[] bytes = new byte[(int) file.length()];
        try {
            file.readFully(bytes);
        } finally {
            file.close();
        }

        return new String(bytes);
    }

    private static void created(File installationIdFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(installationIdFile);
        String id = UUID.randomUUID().toString();
        try {
            fos.write(id.getBytes());
        } finally {
            fos.close();
        }
    }

}
