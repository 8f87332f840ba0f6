package de.tordevo.android.app.spon.audio;

import android.content.Context;
import android.util.Log;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;

import kotlin.coroutines.Continuation;

import app.audio.AudioPlaybackService;

/**
 * Worker that clears Glide's disk cache. While the audio service is running, a retry is requested instead.
 */
public final class CleanupGlideCacheWorker extends CoroutineWorker {

    public static final Companion companion = new Companion();

    /**
     * Basic constructor.
     *
     * @param appContext The application {@link Context}.
     * @param params     Parameters to setup the internal state of this worker.
     */
    public CleanupGlideCacheWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        if (AudioPlaybackService.Companion.isRunning()) {
            Log.d(CleanupGlideCacheWorker.class.getSimpleName(), "CleanupGlideCacheWorker encountered running AudioService -> scheduling retry");
            ListenableWorker.Result retryResult = ListenableWorker.Result.retry();
            return retryResult;
        } else {
            try {
                Glide.get(this.getApplicationContext()).clearDiskCache();
                Log.d(CleanupGlideCacheWorker.class.getSimpleName(), "Glide disk cache cleaned up");
            } catch (Exception ex) {
                Log.e("logging_audio_auto", "exception in CleanupGlideCacheWorker: " + ex);
            }
            ListenableWorker.Result successResult = ListenableWorker.Result.success();
            return successResult;
        }
    }

    public static final class Companion {
        private Companion() {
        }

    }
}
