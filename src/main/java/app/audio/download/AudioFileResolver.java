/*
 * Keeps each downloaded audio at offline_audios/<id>/audio.mp3 under the app's external files
 * directory, and creates, finds, measures and deletes that file. Each method rebuilds the path
 * from MainApplication's context, so they agree only because their path strings match.
 * prepareAudioFile sets up the folders and an empty file for a download to fill, and getAudioUri
 * and getAudioFileSizeKb read that file later. A missing file comes back as null or -1 rather than
 * as an exception.
 */
package app.audio.download;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.tordevo.android.app.spon.application.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AudioFileResolver {

    public static final AudioFileResolver INSTANCE = new AudioFileResolver();

    /**
     * Returns a file Uri only when the mp3 already exists, and null otherwise. A
     * NullPointerException from Uri.fromFile is logged and also yields null. This method is
     * static, so callers use it without INSTANCE.
     */
    public static final Uri getAudioUri(String audioId) {
        Intrinsics.checkNotNullParameter(audioId, "audioId");
        Uri uri = null;
        File existingAudioFile = new File(MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
        if (existingAudioFile.exists()) {
            try {
                uri = Uri.fromFile(existingAudioFile);
            } catch (NullPointerException e) {
                Log.e("logging_audio", "exception returning an Uri from file. Falling back to returning null: " + e);
            }
        }

        return uri;
    }

    private AudioFileResolver() {
    }

    private final File findAudioFile(String audioId) {
        File existingAudioFile = new File(MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
        if (existingAudioFile.exists()) {
            return existingAudioFile;
        }
        return null;
    }

    /**
     * Only MEDIA_MOUNTED counts here. A read-only mount or any other state makes prepareAudioFile
     * return null.
     */
    private final boolean isStorageMounted() {
        return Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
    }

    /**
     * File.mkdir creates a single level, so the offline_audios folder must exist before the per-id
     * folder can be made. The mkdir results are not checked.
     */
    private final void createAudioDirectory(String audioId) {
        File offlineAudioDir = new File(MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null), "offline_audios");
        if (!offlineAudioDir.exists()) {
            offlineAudioDir.mkdir();
        }
        File audioSubDir = new File(MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null), "offline_audios/" + audioId);
        if (!audioSubDir.exists()) {
            audioSubDir.mkdir();
        }
    }

    /**
     * The file is deleted before its folder because File.delete removes only an empty directory,
     * so any other file left in the folder keeps the folder in place. Paths that are missing are
     * skipped.
     */
    public final void deleteAudio(String audioId) {
        Intrinsics.checkNotNullParameter(audioId, "audioId");
        File existingAudioFile = new File(MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
        if (existingAudioFile.exists()) {
            existingAudioFile.delete();
        }
        File audioSubDir = new File(MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId);
        if (audioSubDir.exists()) {
            audioSubDir.delete();
        }
    }

    /**
     * Each element is cast to String, so a non-String element stops the loop with a
     * ClassCastException after the earlier ids are already deleted.
     */
    public final void deleteAudios(List audioIds) {
        Intrinsics.checkNotNullParameter(audioIds, "audioIds");
        Iterator it = audioIds.iterator();
        while (it.hasNext()) {
            String audioId = (String) it.next();
            deleteAudio(audioId);
        }
    }

    /**
     * Returns whole kilobytes by integer division: 1,500,000 bytes gives 1464, and a file under
     * 1024 bytes gives 0. A missing file makes checkNotNull throw, and the catch turns that into
     * -1.
     */
    public final int getAudioFileSizeKb(String audioId) {
        Intrinsics.checkNotNullParameter(audioId, "audioId");
        int audioFileSizeKb = -1;
        try {
            File audioFile = findAudioFile(audioId);
            Intrinsics.checkNotNull(audioFile);
            long fileLength = audioFile.length();
            audioFileSizeKb = (int) (fileLength / 1024);
            Log.d("logging_audio", "file size: " + audioFileSizeKb + " KB");
        } catch (Exception e) {
            Log.e("logging_audio", "error retrieving file size for " + audioId + ": " + e.getMessage());
        }
        return audioFileSizeKb;
    }

    /**
     * Returns null when storage is not mounted. Otherwise it ensures both folders and an empty
     * audio.mp3 exist and returns that File. The File is returned even after an IOException from
     * createNewFile, so it may not exist on disk.
     */
    public final File prepareAudioFile(String audioId) {
        Intrinsics.checkNotNullParameter(audioId, "audioId");
        File existingAudioFile = null;
        if (isStorageMounted()) {
            createAudioDirectory(audioId);

            try {
                existingAudioFile = new File(MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
                if (!existingAudioFile.exists()) {
                    Log.d("logging_audio", "creating new file");
                    existingAudioFile.createNewFile();
                }
            } catch (IOException e) {
                Log.d("logging_audio", "exception when trying to prepare audio file: " + e);
            }
        }
        return existingAudioFile;
    }
}
