package de.tordevo.android.app.spon.audio.auto;

import kotlin.coroutines.Continuation;

import android.content.Context;
import android.util.Log;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.audio.AudioPlaybackService;

import app.auto.AutoImageFileHandler;

import kotlin.jvm.internal.Intrinsics;

import app.preferences.AppPreferences;

public final class CleanupAutoImagesWorker extends CoroutineWorker {

    /* Removes the images cached for Android Auto.
     * A complete deletion is due once the stored timestamp has passed; then, or when no timestamp
     * is stored yet, the next one is set 14 days ahead.
     */

    public CleanupAutoImagesWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    private final long FOURTEEN_DAYS_IN_MILLISECONDS = (14 * 24 * 60 * 60 * 1000);

    private final boolean isCompleteDeletionDue() {
        long currentTimestamp = System.currentTimeMillis();
        long oldTimestamp = AppPreferences.getAutoImagesDeleteAllTimestamp();
        boolean result = 1 <= oldTimestamp && oldTimestamp < currentTimestamp;

        if( result || oldTimestamp == 0 ) {
            long newTimestamp = currentTimestamp + FOURTEEN_DAYS_IN_MILLISECONDS;
            AppPreferences.setAutoImagesDeleteAllTimestamp(newTimestamp);
        }

        Log.d("logging_audio_auto", "is complete deletion due? " + result);

        return result;
    }

    @Override
    public Object doWork(Continuation continuation) {
        Log.d("logging_audio_auto", "CleanupAutoImagesWorker::doWork");

        // while the audio service is running, the cleanup is retried later
        if( AudioPlaybackService.Companion.isRunning() ) {
            Log.d("logging_audio_auto", "CleanupAutoImagesWorker encountered running AudioService -> scheduling retry");
            ListenableWorker.Result result = ListenableWorker.Result.retry();
            Intrinsics.checkNotNullExpressionValue(result, "retry(...)");
            return result;
        }

        try {
            // determine whether complete deletion of auto images is due
            boolean deleteAll = isCompleteDeletionDue();

            // cleanup images for android auto
            AutoImageFileHandler.INSTANCE.cleanupAutoImageFolder(deleteAll, getApplicationContext());
        } catch( Exception e ) {
            Log.e("logging_audio_auto", "exception in CleanupAutoImagesWorker: " + e);
        }

        ListenableWorker.Result result = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(result, "success(...)");
        return result;
    }
}
