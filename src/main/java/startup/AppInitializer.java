package startup;

import android.app.Application;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.notification.NotificationChannelInitializer;

import de.tordevo.android.app.spon.push.fcm.PushTagManager;

import de.tordevo.android.app.spon.audio.CleanupGlideCacheWorker;
import de.tordevo.android.app.spon.audio.auto.CleanupAutoImagesWorker;
import de.tordevo.android.app.spon.audio.offline.DeleteOutdatedAudiosWorker;
import de.tordevo.android.app.spon.offline_library.DeleteOutdatedPublicationsWorker;

/**
 * App-wide set-up at process start that nothing else does: registers the notification channels and
 * schedules the daily maintenance workers. The workers are unique periodic work kept across starts
 * (KEEP), so calling this on every start does not reschedule them. WorkManager is normally set up by
 * its startup provider; where no provider ran before the Application, it is set up here with the
 * default configuration.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Application application) {

        NotificationChannelInitializer.createNotificationChannels(application);

        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(application, new Configuration.Builder().build());
        }
        WorkManager workManager = WorkManager.getInstance(application);
        schedule(workManager, "delete_outdated_publications_work", DeleteOutdatedPublicationsWorker.class);
        schedule(workManager, "delete_outdated_audios_work", DeleteOutdatedAudiosWorker.class);
        schedule(workManager, "cleanup_glide_cache_work", CleanupGlideCacheWorker.class);
        schedule(workManager, "cleanup_auto_images_work", CleanupAutoImagesWorker.class);
        // push tags: the default tags every 6 hours, the FCM token every 30 days (each call checks its
        // own due time; the first one only sets it)
        PushTagManager.INSTANCE.registerDefaultTagsForExistingToken();
        PushTagManager.INSTANCE.refreshPushTagsFromApi();
    }

    private static void schedule(WorkManager workManager, String uniqueWorkName, Class<? extends ListenableWorker> workerClass) {

        Log.d("AppInitializer", "scheduling daily " + uniqueWorkName);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(workerClass, 1, TimeUnit.DAYS).build();
        workManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
