/*
 * Runs audio playback as a service that can go foreground, filling in the platform hooks that
 * AudioPlaybackService calls. Each registered client Messenger receives session events through
 * sendSessionEvent. Their Bundles carry serializable play-state, position, preparing and
 * track-data objects built from the current AudioRequest. When a track ends or the user skips
 * back, AudioSyncManager supplies the neighbouring playlist entry, which becomes a new
 * AudioRequest passed to initializeRequest. A media-style notification, always posted under one
 * fixed id, carries transport actions whose PendingIntents start this service again with an action
 * string.
 */
package de.tordevo.android.app.spon.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.preferences.AppPreferences
import app.audio.AudioPlaybackService
import app.audio.AudioRequest
import app.audio.ImageLoader
import app.auto.MediaCache
import app.bridge.ArticlesTitleProvider
import app.bridge.AutoEndpointProvider
import app.bridge.PlaybackSpeedMapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.tracking.AudioTrackerContract
import contract.ServiceCallbacks
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import app.audio.download.AudioFileResolver
import events.ServiceEventDispatcher
import transition.IntentFactory
import transition.ShareTextPayload
import app.playlist.AudioClientData
import app.playlist.AudioIsPreparingState
import app.playlist.AudioPlayState
import app.playlist.AudioPositionData
import app.playlist.AudioSyncManager
import app.auto2.PlaylistPlayer
import app.playlistsync.AudioServiceUtils
import app.util2.FeatureFlags
import java.io.IOException
import java.util.ArrayList
import kotlin.math.roundToInt

class AppAudioService : AudioPlaybackService() {

    /**
     * Created lazily by getMediaCache and then reused, so every caller shares one instance.
     */
    private var playlistPlayer: PlaylistPlayer? = null
    /**
     * Created lazily by getSpeedActionBuilder on first use.
     */
    private var audioTracker: PlaybackSpeedMapper? = null
    /**
     * Created lazily by getOrCreateServiceCallbacks and passed to ImageLoader.loadCover.
     */
    private var serviceCallbacks: ServiceCallbacks? = null
    /**
     * Clients that receive session events; sendSessionEvent removes any entry whose send throws
     * RemoteException.
     */
    private val clientMessengers = ArrayList<Messenger>()

    /**
     * Posts a local broadcast on the playlist action with the binding-request extra set to true,
     * so only in-process receivers get it.
     */
    override fun notifyClientConnected() {
        val intent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
        intent.putExtra(MainApplication.getInstance().audioBindingRequestExtraKey, true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun getMediaCache(): MediaCache {
        if (playlistPlayer == null) {
            playlistPlayer = PlaylistPlayer(AutoEndpointProvider(), ArticlesTitleProvider())
        }
        return playlistPlayer!!
    }

    /**
     * Reports the player position in whole seconds; integer division truncates, so 83450 ms
     * becomes 83. If the player throws, position stays 0 and an event with 0 is still sent.
     */
    override fun updateQueueState() {
        if (getMediaPlayer() != null && isPlayerReady()) {
            var position = 0
            try {
                position = getMediaPlayer()!!.currentPosition / 1000
            } catch (e: IllegalStateException) {
                Log.e("logging_audio", "IllegalStateException getting current player position: " + e.message)
            }
            sendSessionEvent(203, 0, createPositionBundle(position))
        } else {
            Log.e("logging_audio", "Unable to send current position; player is null or not prepared!")
        }
    }

    override fun savePositionForUrl(audioId: String, playbackPosition: Int) {
        AudioSyncManager.updatePlaybackPosition(audioId, playbackPosition)
    }

    override fun getStoredPosition(audioId: String): Int? {
        return AudioSyncManager.findAudioIndex(audioId)
    }

    /**
     * Requires a non-null current request. An empty audioId means there is no playlist context, so
     * nothing happens.
     */
    override fun handleEndOfPlayback(doRepeat: Boolean) {
        val currentRequest = getCurrentRequest()
        if (currentRequest!!.audioId.isEmpty()) {
            return
        }

        // The next entry is converted, recorded under its parent id from the media cache, and then
        // started.
        val nextEntry = AudioSyncManager.getNextAudioEntry(currentRequest.audioId)
        if (nextEntry != null) {
            val nextRequest = toAudioClientInfo(nextEntry)
            addToRecentlyPlayed(getMediaCache().findParentId(nextRequest.audioId), nextRequest)
            Log.d("logging_audio", "Starting next audio in playlist: " + nextRequest.audioId)
            initializeRequest(nextRequest)
        } else {
            // At the end of the playlist, doRepeat restarts the current track from 0; otherwise
            // the service shuts down.
            if (doRepeat) {
                seekToPosition(0)
                playPlayer(true, true)
            } else {
                shutdownService()
            }
        }
    }

    /**
     * Steps back to the previous playlist entry. If there is none, the current track restarts from
     * 0. As in handleEndOfPlayback, the current request must not be null.
     */
    override fun onTrackChanged() {
        val currentRequest = getCurrentRequest()
        if (currentRequest!!.audioId.isEmpty()) {
            return
        }

        val prevEntry = AudioSyncManager.getPreviousAudioEntry(currentRequest.audioId)
        if (prevEntry != null) {
            val prevRequest = toAudioClientInfo(prevEntry)
            addToRecentlyPlayed(getMediaCache().findParentId(prevRequest.audioId), prevRequest)
            Log.d("logging_audio", "Starting next audio in playlist: " + prevRequest.audioId)
            initializeRequest(prevRequest)
        } else {
            seekToPosition(0)
            playPlayer(true, true)
        }
    }

    /**
     * Sends the track data bundle to all registered clients.
     */
    override fun loadQueueItems() {
        sendSessionEvent(202, 0, createAudioClientDataBundle())
    }

    /**
     * playbackState marks the track as in progress or completed in the event; playingState is 1
     * for playing and 0 otherwise.
     */
    private fun sendPlayStateMessage(playingState: Int, playbackState: PlaybackState) {
        // -1: take the playing state from the player itself
        if (playingState == -1) {
            // If the player is missing or not prepared, no event is sent at all. If isPlaying
            // throws, state 0 is reported.
            if (getMediaPlayer() != null && isPlayerReady()) {
                var state = 0
                try {
                    if (getMediaPlayer()!!.isPlaying) {
                        state = 1
                    }
                } catch (e: IllegalStateException) {
                    Log.e("logging_audio", "IllegalStateException when requesting play state: " + e.message)
                }
                sendSessionEvent(204, 0, createPlayStateBundle(state, playbackState))
            }
        } else {
            // The caller's playingState is passed on unchanged.
            sendSessionEvent(204, 0, createPlayStateBundle(playingState, playbackState))
        }
    }

    override fun getForwardIcon(): Int
        = R.drawable.podcast_large_forward

    override fun getRewindIcon(): Int
        = R.drawable.podcast_large_rewind

    override fun getSpeedActionBuilder(): AudioTrackerContract {
        if (audioTracker == null) {
            audioTracker = PlaybackSpeedMapper()
        }
        return audioTracker!!
    }

    override fun getPlayPauseIcon(): Int
        = R.string.auto_missing_premium_account_error

    /**
     * The same drawable is used for metadata art and for the notification's large icon.
     */
    val placeholderIconRes: Int
        get() = R.drawable.podcast_placeholder

    /**
     * Always reports IN_PROGRESS; sendDelayedState reports COMPLETED instead.
     */
    override fun notifyPlaybackState(playbackState: Int) {
        sendPlayStateMessage(playbackState, PlaybackState.IN_PROGRESS)
    }

    override fun stopForegroundCompat(start: Boolean) {
        // Flag 1 is ServiceCompat.STOP_FOREGROUND_REMOVE, so true also removes the notification; 0
        // leaves it shown.
        ServiceCompat.stopForeground(this, if (start) 1 else 0)
    }

    /**
     * Always builds the pause-action, ongoing variant (101). If foreground start is not requested,
     * or the API level is below 26, the notification is only reposted.
     */
    override fun updateForegroundState(startForeground: Boolean) {
        if (startForeground && FeatureFlags.isApi26OrLater()) {
            try {
                // API 29 and later pass the media playback foreground service type; API 26 to 28
                // use the two-argument startForeground.
                if (FeatureFlags.isApi29OrLater()) {
                    ServiceCompat
                        .startForeground(
                            this,
                            783742323,
                            buildMediaStyleNotification(101),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        )
                } else {
                    startForeground(
                        783742323,
                        buildMediaStyleNotification(101)
                    )
                }
            } catch (e: IllegalStateException) {
                // startForeground can throw IllegalStateException; the notification is then
                // reposted under the same id without foreground status.
                Log.e(
                    "logging_audio",
                    "Failed to start AppAudioService in Foreground. Falling back to regular notification refresh ($e)"
                )
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(
                        783742323,
                        buildMediaStyleNotification(101)
                    )
            }

        } else {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(
                    783742323,
                    buildMediaStyleNotification(101)
                )
        }
    }

    /**
     * Reposts the play-action variant (102), which is not ongoing, under the same id and so
     * replaces any earlier notification.
     */
    override fun updateDisplayCover() {
        val notification = buildMediaStyleNotification(102)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
            783742323,
            notification
        )
    }

    /**
     * Loads the placeholder bitmap three separate times, once for each of the art, album art and
     * display icon keys.
     */
    override fun applyMetadata(builder: MediaMetadataCompat.Builder) {
        builder
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, ImageLoader.loadBitmap(this,
                placeholderIconRes))
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, ImageLoader.loadBitmap(this,
                placeholderIconRes))
            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, ImageLoader.loadBitmap(this,
                placeholderIconRes))
    }

    /**
     * Self-rescheduling position ticker. Each run sends the position and posts itself again. The
     * chain stops once the player is missing or not ready, and never starts without a handler.
     */
    override fun startPlaybackTimers() {
        if (getServiceHandler() == null) {
            return
        }
        // The delay is read when posting, so a speed change applies from the next tick on.
        getServiceHandler()!!.postDelayed(Runnable {
            if (getMediaPlayer() != null && isPlayerReady()) {
                updateQueueState()
                startPlaybackTimers()
            }
        }, positionUpdateDelay.toLong())
    }

    private val positionUpdateDelay: Int
        get() {
            val speed = getPlaybackSpeed()
            // Scales the tick to playback speed. A multiplier of 2.0 gives 500 ms and 1.5 gives
            // 666.67, rounded to 667 ms.
            return (1000.0f / speed.multiplier).roundToInt() // 1000 = 1s
        }

    /**
     * Carries the speed's enum ordinal in arg1 with no bundle.
     */
    override fun clearTimers() {
        sendSessionEvent(205, getPlaybackSpeed().ordinal, null)
    }

    override fun sendDelayedState(playbackState: Int) {
        sendPlayStateMessage(playbackState, PlaybackState.COMPLETED)
    }

    /**
     * Sends the preparing state only to the given messenger, not to all clients. It is skipped
     * while the service is stopping, and a RemoteException is only logged.
     */
    override fun removeControllerMessenger(messenger: Messenger) {
        if (isStopping()) {
            return
        }
        val message = Message.obtain(null, 207)
        message.data = createIsPreparingBundle(isPreparing())
        try {
            messenger.send(message)
        } catch (e: RemoteException) {
            Log.e("logging_audio", "RemoteException when sending IsPreparing state to client: " + e.message)
        }
    }

    /**
     * Broadcasts the same preparing-state event as removeControllerMessenger, but to every
     * registered client.
     */
    override fun updateNotificationState() {
        sendSessionEvent(207, 0,
            createIsPreparingBundle(isPreparing()))
    }

    /**
     * Requires a current request. The cover at its posterUrl is loaded with the shared callbacks,
     * which in turn call ServiceEventDispatcher.dispatch.
     */
    override fun prepareNextTrack() {
        val currentRequest = getCurrentRequest()
        ImageLoader.loadCover(
            currentRequest!!.posterUrl,
            this,
            getOrCreateServiceCallbacks(),
            this
        )
    }

    /**
     * saveAudioId marks the track IN_PROGRESS, while saveRecentTrack below marks it COMPLETED.
     */
    override fun saveAudioId(audioId: String) {
        AudioSyncManager.updateProgressState(audioId, PlaybackState.IN_PROGRESS)
    }

    override fun stopForegroundNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(783742323)
    }

    /**
     * Clears the request cached by releaseResources, so a stale request is not kept across service
     * starts.
     */
    override fun initPlatformResources() {
        AppPreferences.setCachedOnDestroyAudioRequest(null)
    }

    /**
     * Stores the current request, which may be null, in AppPreferences.
     */
    override fun releaseResources() {
        AppPreferences.setCachedOnDestroyAudioRequest(getCurrentRequest())
    }

    override fun saveRecentTrack(audioId: String) {
        AudioSyncManager.updateProgressState(audioId, PlaybackState.COMPLETED)
    }

    /**
     * Prefers a local file from AudioFileResolver and otherwise streams the request's url. Returns
     * true only for the local case. IOException from setDataSource propagates to the caller.
     */
    @Throws(IOException::class)
    override fun setLocalDataSource(): Boolean {
        var isLocalSource = false
        val currentRequest = getCurrentRequest()
        val fileUri = AudioFileResolver.getAudioUri(currentRequest!!.audioId)
        if (fileUri != null) {
            Log.d("logging_audio", "playing local source: " + fileUri)
            getMediaPlayer()!!.setDataSource(MainApplication.getInstance(), fileUri)

            isLocalSource = true
        } else {
            Log.e(
                "logging_audio",
                "unable to play from local file; falling back to remote source: "
                    + currentRequest.url
            )
            getMediaPlayer()!!.setDataSource(currentRequest.url)
        }

        return isLocalSource
    }

    override fun releaseRemoteSource() {
        // Delegates to AudioServiceUtils.flushPendingUpload.
        AudioServiceUtils.flushPendingUpload()
    }

    /**
     * Records the throwable in Crashlytics as a non-fatal exception.
     */
    override fun reportError(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    /**
     * Uses the same broadcast action as notifyClientConnected but sets the skip-audio-alert extra
     * instead.
     */
    override fun setSessionTrackError() {
        val intent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
        intent.putExtra(MainApplication.getInstance().showSkipAudioAlertExtraKey, true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Adds the message to the Crashlytics log rather than to logcat.
     */
    override fun logDebugMessage(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    /**
     * Sends nothing when there is no current request. This matters because createPlayStateBundle
     * dereferences the request with !!.
     */
    override fun onPlaybackStateNotify(playingState: Int) {
        val currentRequest = getCurrentRequest()
        if (currentRequest != null) {
            // An empty audioId has no database row, so IN_PROGRESS is used directly.
            val playbackState = if (currentRequest.audioId.isEmpty()) {
                PlaybackState.IN_PROGRESS
            } else {
                // A missing database state is logged and treated as IN_PROGRESS, so clients always
                // get a non-null state.
                AudioSyncManager.getAudioProgressState(currentRequest.audioId) ?: run {
                    Log.e("logging_audio",
                        "Unable to find audio progress state in DB for ${currentRequest.audioId}; falling back to IN_PROGRESS")
                    PlaybackState.IN_PROGRESS
                }
            }

            sendPlayStateMessage(playingState, playbackState)
        }
    }

    /**
     * A new controller immediately gets the current track data. Without a request and with no
     * client connected, the service shuts itself down.
     */
    override fun addControllerMessenger(messenger: Messenger) {
        if (getCurrentRequest() == null) {
            if (!isClientConnected()) {
                shutdownService()
            }
        } else {
            val message = Message.obtain(null, 202)
            message.data = createAudioClientDataBundle()
            try {
                messenger.send(message)
            } catch (e: RemoteException) {
                Log.e("logging_audio", "RemoteException when sending AudioClientData to client: " + e.message)
            }

        }
    }

    /**
     * Removes only the first equal entry from the list.
     */
    override fun removeClientMessenger(messenger: Messenger) {
        clientMessengers.remove(messenger)
    }

    /**
     * Duplicates are not checked, so adding the same messenger twice makes it receive each event
     * twice.
     */
    override fun addClientMessenger(messenger: Messenger) {
        clientMessengers.add(messenger)
    }

    /**
     * Sends a bare event with arg1 0 and no bundle.
     */
    override fun sendPlaybackEvent(messageType: Int) {
        sendSessionEvent(messageType, 0, null)
    }

    /**
     * Every client gets its own Message, but all of them share the same Bundle instance. A null
     * bundle leaves the message data empty.
     */
    override fun sendSessionEvent(messageType: Int, arg1: Int, bundle: Bundle?) {
        val iLastEntry = clientMessengers.size - 1
        if (iLastEntry < 0) {
            return
        }
        // Iterating from the end means removeAt(i) only shifts entries that have already been
        // visited. For example, with three clients, removing index 1 leaves index 0 still to be
        // sent.
        for (i in iLastEntry downTo 0) {
            try {
                val message = Message.obtain(null, messageType)
                message.arg1 = arg1
                if (bundle != null) {
                    message.data = bundle
                }
                clientMessengers[i].send(message)
            } catch (e: RemoteException) {
                // The client is unreachable - remove its Messenger
                clientMessengers.removeAt(i)
            }

        }
    }

    /**
     * Lazy single instance, so every cover load reuses the same callbacks.
     */
    private fun getOrCreateServiceCallbacks(): ServiceCallbacks {
        if (serviceCallbacks == null) {
            serviceCallbacks = ServiceCallbacksImpl()
        }
        return serviceCallbacks!!
    }

    /**
     * Each transport PendingIntent targets this service with its own action string and request
     * code. This one is used as the notification's delete intent.
     */
    private fun createStopServiceIntent(): PendingIntent {
        val intent = Intent(this, AppAudioService::class.java)
        intent.action = "audioservice.INTENT_ACTION_STOP_SERVICE"
        return PendingIntent.getService(this, 105, intent, FeatureFlags.addImmutableFlag(0))
    }

    private fun createPlayIntent(): PendingIntent {
        val intent = Intent(this, AppAudioService::class.java)
        intent.action = "audioservice.INTENT_ACTION_PLAY"
        return PendingIntent.getService(this, 102, intent, FeatureFlags.addImmutableFlag(0))
    }

    private fun createPauseIntent(): PendingIntent {
        val intent = Intent(this, AppAudioService::class.java)
        intent.action = "audioservice.INTENT_ACTION_PAUSE"
        return PendingIntent.getService(this, 101, intent, FeatureFlags.addImmutableFlag(0))
    }

    private fun createRewindIntent(): PendingIntent {
        val intent = Intent(this, AppAudioService::class.java)
        intent.action = "audioservice.INTENT_ACTION_REWIND"
        return PendingIntent.getService(this, 103, intent, FeatureFlags.addImmutableFlag(0))
    }

    private fun createForwardIntent(): PendingIntent {
        val intent = Intent(this, AppAudioService::class.java)
        intent.action = "audioservice.INTENT_ACTION_FORWARD"
        return PendingIntent.getService(this, 104, intent, FeatureFlags.addImmutableFlag(0))
    }

    private fun createSkipNextIntent(): PendingIntent {
        val intent = Intent(this, AppAudioService::class.java)
        intent.action = "audioservice.INTENT_ACTION_SKIP_NEXT"
        return PendingIntent.getService(this, 114, intent, FeatureFlags.addImmutableFlag(0))
    }

    private fun createSkipPreviousIntent(): PendingIntent {
        val intent = Intent(this, AppAudioService::class.java)
        intent.action = "audioservice.INTENT_ACTION_SKIP_PREVIOUS"
        return PendingIntent.getService(this, 113, intent, FeatureFlags.addImmutableFlag(0))
    }

    /**
     * Opens an activity built by IntentFactory. FLAG_UPDATE_CURRENT replaces the extras of a
     * matching existing PendingIntent.
     */
    private fun createContentIntent(): PendingIntent {
        val context = MainApplication.getInstance().applicationContext
        return PendingIntent.getActivity(
            context, 4567123,
            IntentFactory.createInternalIntent(ShareTextPayload(""), context),
            FeatureFlags.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }

    /**
     * Only 101 and 102 are accepted; any other value throws IllegalArgumentException.
     */
    private fun buildMediaStyleNotification(messagePayload: Int): Notification {
        if (messagePayload != 101
            && messagePayload != 102) {
            throw IllegalArgumentException("messagePayload for media style notification must be PAUSE or PLAY!")
        }

        // 101 builds the pause action as an ongoing notification, and 102 builds the play action
        // as a dismissible one.
        return if (messagePayload == 101) {
            buildNotification(
                R.drawable.podcast_notif_pause,
                "pause",
                createPauseIntent(),
                true
            )
        } else {
            buildNotification(
                R.drawable.podcast_notif_play,
                "play",
                createPlayIntent(),
                false
            )
        }

    }

    /**
     * Reads the current request again on every build, so title, publication and playlist buttons
     * match the request at call time.
     */
    private fun buildNotification(
        playPauseActionIcon: Int,
        playPauseActionTitle: String,
        playPauseIntent: PendingIntent,
        isOngoing: Boolean
    ): Notification {
        val currentRequest = getCurrentRequest()
        // With no current request, title and publication text are empty strings.
        val title = if (currentRequest != null) currentRequest.audioTitle else ""
        val publication = if (currentRequest != null) currentRequest.publicationName else ""
        // Previous and next buttons are shown only when the request has an audioId, meaning it
        // belongs to a playlist.
        val hasPlaylist = currentRequest != null && currentRequest.audioId.isNotEmpty()

        // The notification is posted on a fixed channel id.
        val builder = NotificationCompat.Builder(applicationContext, "070_CHANNEL_ID_PODCASTS_11F")

        // Always show transport buttons: prev (if in playlist), rewind, play/pause, forward, next (if in playlist)
        if (hasPlaylist) {
            builder.addAction(
                R.drawable.podcast_notif_previous_audio,
                "previous",
                createSkipPreviousIntent()
            )
        }
        // Action order sets the indices that the compact view refers to.
        builder.addAction(R.drawable.podcast_notif_rewind, "rewind", createRewindIntent())
            .addAction(playPauseActionIcon, playPauseActionTitle, playPauseIntent)
            .addAction(R.drawable.podcast_notif_forward, "forward", createForwardIntent())
        if (hasPlaylist) {
            builder.addAction(
                R.drawable.podcast_notif_next_audio,
                "next",
                createSkipNextIntent()
            )
        }

        // Compact view: prev/play-pause/next when in playlist, otherwise rewind/play-pause/forward
        val compactPlayPauseIndex = if (hasPlaylist) 2 else 1
        // With a playlist the actions are previous 0, rewind 1, play/pause 2, forward 3 and next
        // 4, so 0, 2 and 4 are shown. Without one they are rewind 0, play/pause 1 and forward 2,
        // so 0, 1 and 2 are shown.
        val compactLastIndex = if (hasPlaylist) 4 else 2

        // Linking the media session token lets the system treat this as the session's media
        // notification.
        builder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, compactPlayPauseIndex, compactLastIndex)
                .setMediaSession(getOrCreateMediaSession().sessionToken)
        )
            .setSmallIcon(R.drawable.podcast_notification_icon)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setContentTitle(title)
            .setContentText(publication)
            .setLargeIcon(
                ImageLoader.loadBitmap(this,
                    placeholderIconRes))
            .setContentIntent(createContentIntent())
            .setDeleteIntent(createStopServiceIntent())
            .setOngoing(isOngoing)

        return builder.build()
    }

    /**
     * Copies a playlist entry into a fresh AudioRequest. isCompleted is true only when the
     * download state is FINISHED.
     */
    private fun toAudioClientInfo(entry: AudioPlaylistEntry): AudioRequest {
        val clientAudioInfo = AudioRequest()

        clientAudioInfo.audioId = entry.audioId
        clientAudioInfo.audioTitle = entry.audioTitle
        clientAudioInfo.publicationName = entry.publicationName
        clientAudioInfo.posterUrl = entry.posterUrl
        clientAudioInfo.url = entry.url
        clientAudioInfo.isCompleted = entry.downloadState == DownloadState.FINISHED

        clientAudioInfo.chapterMarkerTimeCodesSeconds = entry.chapterMarkerTimeCodesSeconds
        clientAudioInfo.chapterMarkerTitles = entry.chapterMarkerTitles

        return clientAudioInfo
    }

    /**
     * Requires a non-null current request. Duration is 1 while the player is not ready; otherwise
     * it is milliseconds divided by 1000 and truncated, so 125900 becomes 125.
     */
    private fun createAudioClientDataBundle(): Bundle {
        val bundle = Bundle()
        val audioData = AudioClientData()

        try {
            audioData.durationSeconds =
                (if (getMediaPlayer() == null || !isPlayerReady())
                    1
                else
                    getMediaPlayer()!!.duration / 1000)
        } catch (e: IllegalStateException) {
            // After this exception, durationSeconds keeps whatever value AudioClientData starts
            // with.
            Log.e(
                "logging_audio",
                "IllegalStateException when retrieving player duration: " + e.message
            )
        }

        val currentRequest = getCurrentRequest()
        audioData.kicker = currentRequest!!.publicationName
        audioData.headline = currentRequest.audioTitle
        audioData.chapterMarkers =
            currentRequest.chapterMarkerTimeCodesSeconds
        audioData.chapterTitles = currentRequest.chapterMarkerTitles

        bundle.putSerializable("audioClientData", audioData)
        return bundle
    }

    /**
     * Unlike the position and preparing bundles, this one requires a current request and throws
     * without one.
     */
    private fun createPlayStateBundle(playingState: Int, playbackState: PlaybackState): Bundle {
        val playState = AudioPlayState()
        val currentRequest = getCurrentRequest()
        playState.audioId = currentRequest!!.audioId
        playState.playingState = playingState
        playState.playbackState = playbackState

        val retVal = Bundle()
        retVal.putSerializable("audioPlayState", playState)
        return retVal
    }

    /**
     * Tolerates a null request, in which case audioId is left at the AudioPositionData default.
     */
    private fun createPositionBundle(currentPosition: Int): Bundle {
        val positionState = AudioPositionData()
        val currentRequest = getCurrentRequest()
        if (currentRequest != null) {
            positionState.audioId = currentRequest.audioId
        }
        positionState.position = currentPosition

        val retVal = Bundle()
        retVal.putSerializable("audioPositionData", positionState)
        return retVal
    }

    private fun createIsPreparingBundle(playingState: Boolean): Bundle {
        val retVal = Bundle()
        val preparingState = AudioIsPreparingState()
        preparingState.isPreparing = playingState
        val currentRequest = getCurrentRequest()
        // audioId is set only while preparing, so a not-preparing state carries no track id.
        if (playingState && currentRequest != null) {
            preparingState.audioId = currentRequest.audioId
        }
        retVal.putSerializable("audioIsPreparingState", preparingState)
        return retVal
    }

    /**
     * Forwards each service event callback to ServiceEventDispatcher.dispatch.
     */
    class ServiceCallbacksImpl : ServiceCallbacks {
        override fun serviceEventCallback() {
            ServiceEventDispatcher.dispatch()
        }
    }
}
