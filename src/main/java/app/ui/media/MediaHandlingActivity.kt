/*
 * Hosts the floating audio player, banner notifications, a timer that hides the banner, and
 * publication downloads for any activity built on it. Most partner callbacks pass straight to
 * FloatingAudioUiHelper with this activity as the context, so the helper keeps the per-activity
 * audio state. A local broadcast receiver, registered in onCreate and released in onDestroy, turns
 * playlist-service intents into UI updates through handleIntent. Banner refreshes and follow-up
 * actions run as AsyncTasks on the thread pool. Each new request cancels the previous task, and
 * each task holds the activity only through a weak reference.
 */
package app.ui.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.os.Messenger
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.audio.AudioRequest
import app.audio.PlaySpeed
import app.audio.download.AudioDownloadData
import app.playlist.AudioClientData
import app.playlist.AudioController
import app.playlist.AudioIsPreparingState
import app.playlist.AudioPlayState
import app.playlist.AudioPositionData
import app.playlist.AudioSyncManager
import app.playlistsync.AudioServiceUtils
import app.util.Feature
import app.util2.FeatureFlags
import app.util.FloatingAudioUiHelper
import banner.AnimationType
import banner.BannerAction
import banner.BannerNotificationDisplayer
import banner.BannerNotificationManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.stepstone.apprating.listener.RatingDialogListener
import de.tordevo.android.app.spon.rating.AppRatingPrompt
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.offline_library.PublicationDownloadWorker
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import app.callbacks.AudioDialogPartner
import app.callbacks.AudioPlaylistPartner
import app.callbacks.AudioUiHelperPartner
import app.callbacks.ServiceMessengerPartner

abstract class MediaHandlingActivity : MediaBaseActivity(), ServiceMessengerPartner, AudioDialogPartner,
    AudioUiHelperPartner, AudioPlaylistPartner, BannerNotificationDisplayer, RatingDialogListener {

    /**
     * Kept in a field because unregistering needs the same instance that was registered.
     */
    private var audioPlaylistReceiver: BroadcastReceiver? = null
    /**
     * Backing value for bannerId, written into and read back from the saved instance state so the
     * id survives activity recreation.
     */
    private var uniqueIdBackup: String? = null
    /**
     * Only the newest refresh matters: showBanner cancels this task before replacing it.
     */
    private var refreshTask: BannerRefreshTask? = null
    private var followUpTask: FollowUpTask? = null
    /**
     * Holds at most one pending banner hide; every path that starts or cancels the timer goes
     * through cancelSleepTimer first.
     */
    private var sleepTimer: Timer? = null
    /**
     * Exposed to the partner interfaces through the audioController property.
     */
    private val playbackQueue: AudioController = AudioController()

    /**
     * Anchor view for banners, open so subclasses can supply another one. When the layout has no
     * app bar this is null and BannerRefreshTask shows nothing.
     */
    open val appBar: View?
        get() = findViewById(R.id.app_bar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered this early so intents arriving before the first resume still reach
        // handleIntent. It is paired with the unregister in onDestroy.
        registerAudioReceiver()
    }

    override fun getAudioController(): AudioController =
        playbackQueue

    override fun onPlayStateChanged(playState: AudioPlayState) {
        FloatingAudioUiHelper.updateAudioPlayState(this, playState)
    }

    override fun refreshFloatingIcon() {
        FloatingAudioUiHelper.refreshFloatingIcon(this)
    }

    override fun requestPlayState() {
        FloatingAudioUiHelper.requestAudioPlayState(this)
    }

    override fun onServiceDisconnected() {
        FloatingAudioUiHelper.hideFloatingAudioUi(this)
    }

    override fun onStart() {
        super.onStart()
        // Binding here is matched by the unbind in onStop, so the service is bound only while the
        // activity is started.
        FloatingAudioUiHelper.bindToRunningAudioService(this)
    }

    override fun unbindAudioService() {
        FloatingAudioUiHelper.unbindAudioService(this)
    }

    override fun onPause() {
        // A banner hide still pending at pause is dropped rather than left to run while the
        // activity is in the background.
        cancelSleepTimer()
        super.onPause()
    }

    override fun onRewindClicked() {
        // This partner callback is mapped onto a 15-second rewind. onForwardClicked below is mapped
        // onto a 30-second forward.
        FloatingAudioUiHelper.rewind15Seconds(this)
    }

    override fun onForwardClicked() {
        FloatingAudioUiHelper.forward30Seconds(this)
    }

    override fun onPlaySpeedReceived(speed: PlaySpeed?) {
        FloatingAudioUiHelper.updatePlaybackSpeedUi(this, speed)
    }

    override fun onNextClicked() {
        FloatingAudioUiHelper.skipToNextAudio(this)
    }

    override fun onPreviousClicked() {
        FloatingAudioUiHelper.skipToPreviousAudio(this)
    }

    override fun requestAudioPlayState() {
        FloatingAudioUiHelper.requestAudioPlayState(this)
    }

    override fun onPlaySpeedChange(playbackSpeed: PlaySpeed) {
        FloatingAudioUiHelper.setPlaybackSpeed(this, playbackSpeed)
    }

    override fun onPauseClicked() {
        FloatingAudioUiHelper.pauseAudio(this)
    }

    override fun onAudioDialogShown() {
        FloatingAudioUiHelper.requestCurrentIsPreparingState(this)
    }

    override fun requestPreparingState() = onAudioDialogShown()

    override fun registerClient() {
        FloatingAudioUiHelper.registerClientWithService(this)
    }

    override fun requestPosition() {
        FloatingAudioUiHelper.requestCurrentPosition(this)
    }

    override fun onAudioDialogClosed() {
        FloatingAudioUiHelper.detachAudioSheet(this)
    }

    override fun onPositionChanged(data: AudioPositionData?) {
        FloatingAudioUiHelper.updateCurrentPosition(this, data)
    }

    override fun requestStop() {
        FloatingAudioUiHelper.requestAudioStop(this)
    }

    override fun onPreparingStateChanged(data: AudioIsPreparingState?) {
        FloatingAudioUiHelper.updateIsPreparingState(this, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The floating UI is moved for the new layout, the onboarding view is hidden, and the
        // banner is redrawn without animation.
        FloatingAudioUiHelper.positionFloatingAudioUi(this)

        FloatingAudioUiHelper.showOnboardingView(this, false)
        showBanner(AnimationType.NO_ANIMATION, true, null)
    }

    override fun onServiceShutdown() {
        FloatingAudioUiHelper.hideFloatingAudioUi(this)
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the floating icon first, then redraws the banner, so both match the current
        // playback state on return.
        refreshFloatingIcon()

        showBanner(AnimationType.NO_ANIMATION, true, null)
    }

    override fun onDestroy() {
        // Broadcasts are stopped first so no playlist intent reaches handleIntent during teardown.
        // Animations and pending tasks are cancelled before the banner is dismissed.
        unregisterAudioReceiver()
        FloatingAudioUiHelper.cancelAnimations(this)
        cancelRefreshTask()
        cancelFollowUpTask()
        BannerNotificationManager.dismissBanner(this)
        super.onDestroy()
    }

    override fun onStop() {
        // Undoes the bind done in onStart and stops the auto-hide timer and onboarding view while
        // the activity is not visible.
        FloatingAudioUiHelper.unbindAudioService(this)
        FloatingAudioUiHelper.cancelAutoHideTimer(this)
        FloatingAudioUiHelper.hideOnboardingView(this)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null id is stored as null. On restore it reads back as null, and bannerId then
        // generates a fresh value.
        outState.putString("uniqueIdBackup", uniqueIdBackup)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey("uniqueIdBackup")) {
            uniqueIdBackup = savedInstanceState.getString("uniqueIdBackup")
        }
    }

    private fun cancelSleepTimer() {
        // Timer.cancel discards any scheduled hide. Clearing the field lets the next call start
        // from an empty state.
        if (sleepTimer != null) {
            sleepTimer!!.cancel()
            sleepTimer = null
        }
    }

    private fun cancelFollowUpTask() {
        if (followUpTask != null) {
            // The reference is kept after cancelling. Cancelling an AsyncTask that has already
            // finished has no effect.
            followUpTask!!.cancel(true)
        }
    }

    private fun cancelRefreshTask() {
        if (refreshTask != null) {
            refreshTask!!.cancel(true)
        }
    }

    override fun openPlaylist() {
        FloatingAudioUiHelper.showPlaylistBottomSheet(this)
    }

    override fun onPlaylistClicked() = openPlaylist()

    override fun onPlayClicked() {
        FloatingAudioUiHelper.resumeAudio(this)
    }

    override fun start() = onPlayClicked()

    override fun pause() = onPauseClicked()

    override fun onClientData(data: AudioClientData?) {
        FloatingAudioUiHelper.showFloatingAudioUi(this, data)
    }

    override fun setServiceBound(isBound: Boolean) {
        FloatingAudioUiHelper.setAudioServiceBound(this, isBound)
    }

    override fun setServiceMessenger(audioServiceMessenger: Messenger?) {
        FloatingAudioUiHelper.setAudioServiceMessenger(this, audioServiceMessenger)
    }

    fun onServiceStop() {
        AudioServiceUtils.flushPendingUpload()
    }

    override fun onSeekTo(position: Int) {
        FloatingAudioUiHelper.seekToPosition(this, position)
    }

    override fun showBanner(animationType: AnimationType, isAnimated: Boolean, text: String?) {
        // Only the latest request survives. For example, if onResume and onConfigurationChanged
        // both call this before the first task starts, only the second one shows a banner.
        cancelRefreshTask()
        refreshTask = BannerRefreshTask(this, animationType, isAnimated, text)
        refreshTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun stopAudio(audioId: String) {
        FloatingAudioUiHelper.stopSpecificAudio(audioId, this)
    }

    override fun onSyncRequested() {
        AudioSyncManager.sync()
    }

    override fun requestPlay(audioRequest: AudioRequest) {
        // Requests are dropped without notice while the AUDIO feature flag is off.
        if (FeatureFlags.isEnabled(Feature.AUDIO)) {
            FloatingAudioUiHelper.startAudio(this, audioRequest, true)
        }
    }

    private fun handleIntent(livePlaylistServiceIntent: Intent) {
        // The extras are checked in a fixed order: download state, database refresh, skip alert,
        // then binding request. An intent carrying several of them is handled only for the first
        // match. The keys come from MainApplication.
        if (livePlaylistServiceIntent
                .hasExtra(MainApplication.getInstance().updateAudioDownloadStateExtraKey)
        ) {
            // The cast to a nullable type lets a present but null extra be skipped instead of
            // updating the UI with nothing.
            val audioDownloadData =
                livePlaylistServiceIntent.getSerializableExtra(MainApplication.getInstance().updateAudioDownloadStateExtraKey) as AudioDownloadData?
            if (audioDownloadData != null) {
                FloatingAudioUiHelper.updateDownloadData(this, audioDownloadData)
            }
        } else if (livePlaylistServiceIntent
                .hasExtra(MainApplication.getInstance().updateAudiosFromDatabaseExtraKey)
        ) {
            FloatingAudioUiHelper.refreshPlaylist(this)
        } else if (livePlaylistServiceIntent
                .hasExtra(MainApplication.getInstance().showSkipAudioAlertExtraKey)
        ) {
            FloatingAudioUiHelper.showNoConnectionSkippingAlert(this)
        } else if (livePlaylistServiceIntent
                .hasExtra(MainApplication.getInstance().audioBindingRequestExtraKey)
        ) {
            FloatingAudioUiHelper.bindToRunningAudioService(this)
        }
    }

    private fun registerAudioReceiver() {
        // This anonymous receiver captures the activity, which is why onDestroy must unregister
        // it.
        audioPlaylistReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }

        // Uses the application context's LocalBroadcastManager, so only in-process broadcasts with
        // the AUDIO_PLAYLIST_INTENT_ACTION action arrive.
        LocalBroadcastManager.getInstance(MainApplication.getInstance().applicationContext)
            .registerReceiver(audioPlaylistReceiver!!, IntentFilter("AUDIO_PLAYLIST_INTENT_ACTION"))
    }

    private fun unregisterAudioReceiver() {
        if (audioPlaylistReceiver != null) {
            LocalBroadcastManager.getInstance(MainApplication.getInstance().applicationContext)
                .unregisterReceiver(audioPlaylistReceiver!!)
        }
    }

    override val bannerId: String
        get() {
            // Generated on first read and reused afterwards. The first call creates a random UUID
            // string, and later calls and restored instances return that same string.
            if (uniqueIdBackup == null) {
                uniqueIdBackup = UUID.randomUUID().toString()
            }

            return uniqueIdBackup!!
        }

    override fun onBannerAction(followUpAction: BannerAction) {
        cancelFollowUpTask()
        // The sleep timer is stopped as well, so an older scheduled hide cannot remove the banner
        // the follow-up is about to show.
        cancelSleepTimer()
        followUpTask = FollowUpTask(this, followUpAction)
        followUpTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun startSleepTimer(delaySeconds: Int) {
        cancelSleepTimer()

        sleepTimer = Timer()
        // The TimerTask runs on the Timer's own thread, hence the runOnUiThread. It is skipped if
        // the activity is already finishing.
        sleepTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (!this@MediaHandlingActivity.isFinishing) {
                    this@MediaHandlingActivity.runOnUiThread {
                        BannerNotificationManager.hideBanner(
                            this@MediaHandlingActivity, true
                        )
                    }
                }
            }
        }, delaySeconds * 1000L)
    }

    override fun enqueueDownload(url: String?, metaUrl: String?) {
        // Does nothing while the DOWNLOAD_PUBLICATION flag is off. The URL and meta URL travel as
        // WorkManager input data under the companion keys.
        if (FeatureFlags.isEnabled(Feature.DOWNLOAD_PUBLICATION)) {
            val data: Data = Data.Builder()
                .putString(DOWNLOAD_URL, url)
                .putString(META_URL, metaUrl)
                .build()

            val downloadWork: OneTimeWorkRequest =
                OneTimeWorkRequestBuilder<PublicationDownloadWorker>()
                    .setInputData(data)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()

            // Every publication download shares one unique work name. APPEND_OR_REPLACE queues the
            // new request after unfinished work of that name, or starts a new chain if the
            // previous one failed or was cancelled.
            WorkManager.getInstance(MainApplication.getInstance())
                .enqueueUniqueWork(
                    "publication_download_work",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    downloadWork
                )
        }
    }

    // the rating form that AppRatingPrompt.maybeShowRating shows reports its buttons here
    override fun onPositiveButtonClicked(rate: Int, comment: String) {
        AppRatingPrompt.showRatingPrompt(this, rate)
    }

    override fun onNeutralButtonClicked() {
        AppRatingPrompt.setShowLater()
    }

    override fun onNegativeButtonClicked() {
        AppRatingPrompt.setNeverShow()
    }

    override fun retryAudioDownloads() {
        // the banner's retry link: failed audio downloads are set going again
        AudioSyncManager.refreshAudioEntries()
    }

    /**
     * Shows the banner through BannerNotificationManager from a pool thread. Exceptions and
     * OutOfMemoryError are logged and reported to Crashlytics instead of crashing the app.
     */
    private class BannerRefreshTask internal constructor(
        activity: MediaHandlingActivity, private val animationType: AnimationType, private val animated: Boolean,
        private val message: String?
    ) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * A weak reference, so a pending task does not keep a destroyed activity alive.
         */
        private val activityRef: WeakReference<MediaHandlingActivity?>

        init {
            activityRef = WeakReference<MediaHandlingActivity?>(activity)
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            val activity = activityRef.get()
            // If the activity was collected or has no app bar, the task ends without showing
            // anything.
            if (activity != null && activity.appBar != null) {
                try {
                    BannerNotificationManager.showBanner(
                        activity.appBar, activity, animationType, animated, message
                    )
                } catch (e: Exception) {
                    Log.e("MediaHandlingActivity", "Error trying to refresh a Banner Notification: $e")
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: OutOfMemoryError) {
                    Log.e("MediaHandlingActivity", "Error trying to refresh a Banner Notification: $e")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            return null
        }
    }

    /**
     * Clears every banner on a pool thread, then acts on the main thread in onPostExecute.
     * OPEN_PLAYLIST re-shows the banner and calls openPlaylist, which opens the playlist bottom sheet.
     * NAVIGATE_TO_OFFLINE_LIBRARY navigates away, and every other action re-shows the banner with
     * the default animation.
     */
    private class FollowUpTask internal constructor(
        activity: BannerNotificationDisplayer,
        private val followUpAction: BannerAction
    ) : AsyncTask<Void?, Void?, Void?>() {
        private val activityRef: WeakReference<BannerNotificationDisplayer?>

        init {
            activityRef = WeakReference<BannerNotificationDisplayer?>(activity)
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            BannerNotificationManager.clearAll()
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Does nothing if the displayer has been garbage collected since the task started.
            if (activityRef.get() != null) {
                when (followUpAction) {
                    BannerAction.OPEN_PLAYLIST -> {
                        activityRef.get()!!.showBanner(AnimationType.DEFAULT_ANIMATION, true, null)
                        activityRef.get()!!.openPlaylist()
                    }

                    BannerAction.NAVIGATE_TO_OFFLINE_LIBRARY -> activityRef.get()!!.navigateToOfflineLibrary()
                    else -> activityRef.get()!!.showBanner(AnimationType.DEFAULT_ANIMATION, true, null)
                }
            }
        }
    }

    companion object {
        /**
         * Keys for the WorkManager input Data built in enqueueDownload.
         */
        private const val DOWNLOAD_URL = "download_url"
        private const val META_URL = "meta_url"
    }
}
