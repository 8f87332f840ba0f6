/*
 * Coordinates playlist sync through WorkManager. A download enqueues a sync worker followed by the
 * offline audio worker. It is skipped while an upload is pending, when sync is off, when no key
 * value is stored, when the network is down, or while the playback service runs. Uploads are
 * debounced: scheduleUpload starts a 10 second timer whose task enqueues the upload, while
 * uploadNow and flushPendingUpload cancel that timer and upload at once. The static timer and the
 * volatile uploadTimerRunning flag are shared by these paths and, apart from
 * setUploadTimerRunning, are changed under the class lock.
 */
package app.playlistsync;

import android.util.Log;

import app.audio.AudioPlaybackService;
import app.preferences.AppPreferences;
import app.util2.NetworkUtils;
import app.util2.StringUtils;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.audio.offline.AudioDownloadWorker;
import de.tordevo.android.app.spon.audio.synchronization.DownloadSyncedPlaylistWorker;
import de.tordevo.android.app.spon.audio.synchronization.UploadSyncedPlaylistWorker;

import java.util.Timer;
import java.util.TimerTask;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

/**
 * Utilities that coordinate audio service helpers for playlist sync.
 */
public final class AudioServiceUtils {

    private static Timer timer;
    /**
     * True from scheduling until the timer task, uploadNow or flushPendingUpload claims the
     * upload; while it is true, downloadSyncedPlaylist returns without enqueuing anything.
     */
    private static volatile boolean uploadTimerRunning = false;
    public static final AudioServiceUtils INSTANCE = new AudioServiceUtils();

    private AudioServiceUtils() {
        // Prevent instantiation.
    }

    /**
     * Clearing the flag makes a pending timer task return without uploading; setting it blocks
     * downloads even without any timer.
     */
    public static void setUploadTimerRunning(boolean uploadTimerRunning) {
        AudioServiceUtils.uploadTimerRunning = uploadTimerRunning;
    }

    public static void runUpload(AudioServiceUtils audioServiceUtils) {
        audioServiceUtils.uploadPlaylist();
    }

    /**
     * Downloads and merges any remote playlist changes.
     */
    public static void downloadSyncedPlaylist() {
        if (uploadTimerRunning) {
            Log.d("playlist_sync_logging", "upload timer running; bailing download");
            return;
        }

        if (!AppPreferences.isPlaylistSyncEnabled()) {
            return;
        }

        if (StringUtils.isNullOrEmpty(AppPreferences.getBaseKeyValue())) {
            Log.d("playlist_sync_logging", "Access token missing; skipping sync playlist download");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(MainApplication.getInstance())) {
            return;
        }

        // Nothing is enqueued while playback runs; the call simply returns.
        if (!AudioPlaybackService.Companion.isRunning()) {
            // The chain is enqueued under the unique name with APPEND_OR_REPLACE, so it queues
            // behind any existing work of that name instead of running in parallel, and it
            // replaces the chain if that work failed or was cancelled.
            OneTimeWorkRequest downloadSyncedPlaylistRequest = new OneTimeWorkRequest.Builder(DownloadSyncedPlaylistWorker.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();

            OneTimeWorkRequest mutuallyExclusiveAudioWorker = new OneTimeWorkRequest.Builder(AudioDownloadWorker.class).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();

            // Download the synced playlist first, then continue with the offline audio downloads.
            WorkManager.getInstance(MainApplication.getInstance())
                    .beginUniqueWork("mutually_exclusive_audio_work", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadSyncedPlaylistRequest)
                    .then(mutuallyExclusiveAudioWorker)
                    .enqueue();
        }
    }

    /**
     * Schedules a delayed playlist upload, canceling any running timer.
     */
    public static synchronized void scheduleUpload() {
        // A call while a timer is pending does nothing, so the upload fires 10 seconds after the
        // first change, not the last.
        if (uploadTimerRunning) {
            return;
        }

        uploadTimerRunning = true;

        // Changes made while the timer is pending are sent together in one upload.
        if (timer != null) {
            // Reached only once the flag is already false, for example after a task has fired;
            // cancel discards that timer's thread and any task that has not run.
            timer.cancel();
        }

        timer = new Timer();
        Log.d("playlist_sync_logging", "Scheduling playlist sync upload to occur in 10 seconds.");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AudioServiceUtils.class) {
                    // Rechecks under the lock so that an upload already taken by uploadNow or
                    // flushPendingUpload is not sent twice.
                    if (!uploadTimerRunning) {
                        return;
                    }
                    uploadTimerRunning = false;
                }
                // Runs outside the lock on the timer thread, so a new scheduleUpload can start
                // while this enqueue proceeds.
                runUpload(AudioServiceUtils.INSTANCE);
            }
        }, 10 * 1000L);
    }

    /**
     * Uploads the current playlist immediately, cancelling any pending timer.
     */
    public static synchronized void uploadNow() {
        if (timer != null) {
            timer.cancel();
        }

        timer = null;
        // Cleared before uploading, which also lets downloads run again.
        uploadTimerRunning = false;
        Log.d("playlist_sync_logging", "Executing immediate playlist sync upload.");
        // Uploads whether or not an upload was pending; uploadPlaylist may still skip it on its
        // own checks.
        INSTANCE.uploadPlaylist();
    }

    /**
     * Cancels any pending playlist upload timer and runs the upload immediately if scheduled.
     */
    public static synchronized void flushPendingUpload() {
        if (timer != null) {
            timer.cancel();
        }

        timer = null;

        // Unlike uploadNow, this uploads only when a scheduled upload had not yet run.
        if (uploadTimerRunning) {
            Log.d("playlist_sync_logging", "Executing immediate playlist sync upload.");
            uploadTimerRunning = false;
            INSTANCE.uploadPlaylist();
        }
    }

    /**
     * Each check returns silently, so a skipped upload is not retried here.
     */
    private void uploadPlaylist() {
        if (!AppPreferences.isPlaylistSyncEnabled()) {
            return;
        }

        if (StringUtils.isNullOrEmpty(AppPreferences.getBaseKeyValue())) {
            Log.d("playlist_sync_logging", "Access token missing; skipping sync playlist upload");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(MainApplication.getInstance())) {
            return;
        }

        OneTimeWorkRequest mutuallyExclusiveNotificationWorker = new OneTimeWorkRequest.Builder(UploadSyncedPlaylistWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        // REPLACE cancels any queued or running upload work of this name, so at most one upload
        // request remains.
        WorkManager.getInstance(MainApplication.getInstance())
                .enqueueUniqueWork("playlist_sync_upload_work", ExistingWorkPolicy.REPLACE, mutuallyExclusiveNotificationWorker);
    }
}
