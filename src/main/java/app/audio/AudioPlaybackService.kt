package app.audio

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.PowerManager
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import app.auto.AutoAccessHelper
import app.auto.MediaCache
import app.auto.MediaItemData
import app.auto.RecentlyPlayed
import app.playback.SpeedPreferences
import de.android.elffreunde.R
import app.tracking.AudioTrackerContract
import app.callbacks.RefreshListener
import app.util2.Diagnostics
import app.util2.FeatureFlags
import app.util2.NetworkUtils
import app.util2.StringUtils
import java.io.IOException
import kotlin.math.min

/**
 * Controller Service for audio playback.
 */
abstract class AudioPlaybackService : MediaBrowserServiceCompat(),
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
    AudioManager.OnAudioFocusChangeListener, RefreshListener {

    /**
     * The request now loaded into the player. initializeRequest replaces it, and many methods
     * dereference it with !!, so they expect initializeRequest to have run at least once.
     */
    private var currentRequest: AudioRequest? = null

    /**
     * True from just before prepareAsync in startPlayer until onPrepared or shutdownService. Every
     * change is followed by onPreparingStateChanged so that the notification can reflect it.
     */
    private var preparing = false
    /**
     * Created once by the first initializeRequest and reused after that through reset(). It is
     * only released in stopAndReleasePlayer during onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var serviceHandler: app.audio.ServiceHandler? = null
    private var looper: Looper? = null
    private var handlerThread: HandlerThread? = null
    /**
     * Created lazily by acquireWifiLock and then kept. It is only acquired when the current source
     * needs the network.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Kept across getOrCreateMediaSession calls, so metadata keys added by applyMetadata for an
     * earlier track stay in it until they are overwritten. shutdownService clears it.
     */
    private var metadataBuilder: MediaMetadataCompat.Builder? = null
    /**
     * Rebuilt by updatePlaybackSessionState whenever sessionDirty is set. Setting it to null also
     * forces a fresh builder with newly added custom actions.
     */
    private var playbackStateBuilder: PlaybackStateCompat.Builder? = null
    /**
     * Custom actions are added to a builder only once. The flag is reset each time a new builder
     * is created, so a rebuilt builder gets them again.
     */
    private var customActionsAdded = false
    /**
     * Holds the paused argument of the previous updatePlaybackSessionState call. If that call had
     * paused true, the next call is forced to use a fresh builder, so the error message added for
     * the paused state is dropped.
     */
    private var pausedByUser = false
    /**
     * Set by onPrepared and cleared before each reset. Every player call that MediaPlayer rejects
     * in idle or preparing states checks this flag first.
     */
    private var prepared = false
    /**
     * Set when updateCoverImage runs before the player is ready or while stopping. onPrepared
     * repeats the cover update when the flag is set.
     */
    private var coverPending = false
    /**
     * Cleared by startPlayer for each new source and set by startInitialPlayback. Only the first
     * seek completion after a prepare therefore starts playback; later user seeks leave the play
     * state alone.
     */
    private var initialSeekPending = false
    /**
     * True when the data source needs no network. acquireWifiLock does nothing in that case.
     */
    private var playingOffline = false
    private var messenger: Messenger? = null
    /**
     * Set by shutdownService and cleared in onCreate. updateCoverImage defers while it is set.
     */
    private var stopping = false
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set only on a transient focus loss, so that a later AUDIOFOCUS_GAIN resumes playback just
     * once.
     */
    private var resumeOnFocus = false
    /**
     * True while a client is bound through MediaBrowserServiceCompat.SERVICE_INTERFACE. It keeps
     * shutdownService from stopping the service and gates addToRecentlyPlayed.
     */
    private var clientBound = false
    /**
     * Forces updatePlaybackSessionState to start a new PlaybackStateCompat builder. It is set by a
     * speed change, by refreshPlaybackSession and after an empty state is sent.
     */
    private var sessionDirty = false
    /**
     * Set when shutdownService only paused because a client was bound. The next playPlayer call
     * then reinitialises the current request instead of resuming the player.
     */
    private var errorOccurred = false
    /**
     * Set when a state update was held back because the player was playing at an almost zero
     * reported speed. scheduleProgressCheck publishes it on its next run.
     */
    private var deferredStateUpdate = false
    /**
     * True only while playPlayer re-runs initializeRequest after an error. saveCurrentPosition
     * then skips a zero position, so a failed attempt does not overwrite stored progress with 0.
     */
    private var retryingInit = false
    private var currentMediaId: String? = null
    private var playbackSpeed = PlaySpeed.DEFAULT
    /**
     * Created in onCreate and cleared in shutdownService. From then on, onGetRoot rejects every
     * browser connection.
     */
    private var browseHelper: AutoAccessHelper? = null

    companion object {
        /**
         * Lives in the companion, so its value is shared by every instance in the process. It is
         * set in onCreate and cleared in onDestroy.
         */
        private var isServiceRunning = false

        fun isRunning() = isServiceRunning
    }

    abstract fun addControllerMessenger(messenger: Messenger)
    @Throws(IOException::class)
    abstract fun setLocalDataSource(): Boolean
    abstract fun releaseResources()
    abstract fun releaseRemoteSource()
    abstract fun prepareNextTrack()
    abstract fun loadQueueItems()
    abstract fun updateQueueState()
    abstract fun onTrackChanged()

    /**
     * Used by startPlayer when a request with an audio id needs a network and none is available,
     * just before handleEndOfPlayback(false).
     */
    abstract fun setSessionTrackError()
    abstract fun stopForegroundCompat(removeNotification: Boolean)
    abstract fun onPlaybackStateNotify(activity: Int)
    abstract fun saveRecentTrack(itemId: String)
    abstract fun sendDelayedState(state: Int)

    abstract fun reportError(error: Throwable)
    abstract fun sendPlaybackEvent(event: Int)
    abstract fun sendSessionEvent(event: Int, code: Int, data: Bundle?)

    /**
     * changes visibility of foreground notification if needed.
     */
    abstract fun updateForegroundState(paused: Boolean)
    /**
     * Receives the request's audio id together with a position in whole seconds, from
     * saveCurrentPosition.
     */
    abstract fun savePositionForUrl(itemId: String, pos: Int)

    /**
     * startup conditions for the AudioService; performed before creating dependencies.
     */
    abstract fun initPlatformResources()
    abstract fun stopForegroundNotification()

    /**
     * @return the saved playback position for the provided audioID
     */
    abstract fun getStoredPosition(audioId: String): Int?

    /**
     * remember the provided audioID as the current one
     */
    abstract fun saveAudioId(audioID: String)

    abstract fun updateNotificationState()

    abstract fun updateDisplayCover()

    /**
     * add or update metadata on the provided builder
     */
    abstract fun applyMetadata(builder: MediaMetadataCompat.Builder)
    abstract fun getForwardIcon(): Int
    abstract fun getRewindIcon(): Int
    abstract fun getPlayPauseIcon(): Int
    abstract fun removeControllerMessenger(messenger: Messenger)
    abstract fun notifyPlaybackState(activity: Int)
    abstract fun notifyClientConnected()
    abstract fun addClientMessenger(messenger: Messenger)
    abstract fun removeClientMessenger(messenger: Messenger)
    /**
     * Called after every change of the preparing flag and after shutdown, so the notification can
     * show the preparing state.
     */
    fun onPreparingStateChanged() = updateNotificationState()
    abstract fun startPlaybackTimers()
    abstract fun clearTimers()

    /**
     * @return the provider of the icon for the playback speed custom action
     */
    abstract fun getSpeedActionBuilder(): AudioTrackerContract
    abstract fun logDebugMessage(msg: String)

    /**
     * Determine how to handle the current queue after current track has finished playing.
     */
    abstract fun handleEndOfPlayback(error: Boolean)

    /**
     * @return the cache helper for Android Auto
     */
    abstract fun getMediaCache(): MediaCache

    /**
     * Handle playback properly when stop or error occur.
     *
     */
    fun shutdownService() {
        // With a browser client still bound, the service has to stay alive for it. The player is
        // only paused, and errorOccurred makes the next play reload the request.
        if (clientBound) {
            Log.d("logging_audio", "external client still bound - just pause playback.")
            pausePlayer(true)
            errorOccurred = true
            return
        }
        // Clearing browseHelper means onGetRoot rejects all new browser connections from here on.
        browseHelper = null
        Log.d("logging_audio", "AudioService now stopping self")
        preparing = false
        stopping = true
        if (FeatureFlags.isApi26OrLater()) {
            stopForegroundCompat(true)
        } else {
            stopForegroundNotification()
        }
        // The callback is removed before release, so no late transport control can post messages
        // while the service winds down.
        mediaSession?.setCallback(null)
        mediaSession?.release()
        mediaSession = null
        // The builders are dropped together with the session, so a later getOrCreateMediaSession
        // starts from empty metadata and a fresh state builder.
        metadataBuilder = null
        playbackStateBuilder = null
        // The session is gone by now, so this pause publishes no playback state and only gives up
        // audio focus.
        pauseAndAbandonFocus()
        onPreparingStateChanged()
        sendPlaybackEvent(201)
        // The player, wifi lock, focus request and handler thread are released later in onDestroy,
        // not here.
        stopSelf()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?): BrowserRoot? {
        // Returning null rejects the connection. That happens for callers that AutoAccessHelper
        // does not allow, and for every caller once shutdownService has cleared the helper.
        if(browseHelper == null || !browseHelper!!.isCallerAllowed(clientPackageName, clientUid)) {
            return null
        }
        // The root hints may carry a limit on root children, which is forwarded to the media cache
        // before the root is returned.
        saveRootHints(rootHints)
        return BrowserRoot("spiegel_android_auto_browse_root", null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // The result is cast from a MutableList type to a List type so that it matches the
        // fillResult parameter. The cache fills the children and sends them for this parent id.
        @Suppress("UNCHECKED_CAST")
        getMediaCache().fillResult(parentId, result as Result<List<MediaBrowserCompat.MediaItem>>, this)
    }

    fun forward30Seconds() {
        if (mediaPlayer != null && prepared) {
            try {
                // Position and seek are in milliseconds. At 100000 ms the target is 130000 ms. The
                // state is published right away, while MediaPlayer reports the end of the seek
                // later through onSeekComplete.
                val pos = mediaPlayer!!.currentPosition
                mediaPlayer!!.seekTo(pos + 30000)
                updatePlaybackSessionState(false)
            } catch (ise: IllegalStateException) {
                Log.e("logging_audio", "illegalStateException during forward30Seconds: ${ise.message}")
            }
        }
    }

    fun rewind15Seconds() {
        if (mediaPlayer != null && prepared) {
            try {
                // Moves back 15000 ms from the current position. At 100000 ms the target is 85000
                // ms.
                val pos = mediaPlayer!!.currentPosition
                mediaPlayer!!.seekTo(pos - 15000)
                updatePlaybackSessionState(false)
            } catch (ise: IllegalStateException) {
                Log.d("logging_audio", "illegalStateException during rewind15Seconds")
            }
        }
    }

    fun seekToPosition(seconds: Int) {
        if (mediaPlayer != null && prepared) {
            // Seconds are converted to milliseconds and capped one second before the end. With a
            // duration of 600000 ms, a request for 650 s gives millis 650000 and target 599000.
            val millis = seconds * 1000
            try {
                // never seek past the last second of the audio
                val target = min(millis, mediaPlayer!!.duration - 1000)
                mediaPlayer!!.seekTo(target)
                updatePlaybackSessionState(false)
            } catch (ise: IllegalStateException) {
                Log.e("logging_audio", "illegalStateException during seekToPosition: ${ise.message}")
            }
        }
    }

    protected fun setCurrentMediaId(mediaId: String?) {
        this.currentMediaId = mediaId
    }

    protected fun getCurrentRequest(): AudioRequest? = currentRequest

    fun setPlaybackSpeed(playbackSpeed: PlaySpeed) {
        // Playback params exist only from API 23, so earlier versions ignore speed changes. A
        // speed is also ignored, and not saved, until the player is prepared.
        if (FeatureFlags.isApi23OrLater()) {
            try {
                if (mediaPlayer != null && prepared) {
                    // This has to be read before setPlaybackParams, because applying params can
                    // start the player.
                    val isPaused = !mediaPlayer!!.isPlaying
                    // A changed speed marks the session dirty, so the next state update rebuilds
                    // the builder and the speed custom action gets the icon for the new speed.
                    sessionDirty = playbackSpeed != this.playbackSpeed
                    this.playbackSpeed = playbackSpeed
                    // The speed is saved as a preference before it is applied. onPrepared reads it
                    // back from there for every new track.
                    SpeedPreferences.savePlaybackSpeed(playbackSpeed, this)
                    val params = mediaPlayer!!.playbackParams
                    params.speed = playbackSpeed.multiplier
                    mediaPlayer!!.setPlaybackParams(params)
                    // setting the playback params starts the player, so pause it again if it was paused
                    if(mediaPlayer!!.isPlaying && isPaused) {
                        mediaPlayer!!.pause()
                    }
                    updatePlaybackSessionState(false)
                    // Clients get the new speed as its ordinal in PlaySpeed.
                    sendSessionEvent(205, this.playbackSpeed.ordinal, null)
                }
            } catch(ise: IllegalStateException) {
                Log.e("logging_audio", "IllegalStateException during setPlaybackSpeed: ${ise.message}")
            } catch (iae: IllegalArgumentException) {
                Log.e("logging_audio", "IllegalArgumentException during setPlaybackSpeed: ${iae.message}")
            }
        }
    }

    protected fun getPlaybackSpeed() : PlaySpeed {
        return this.playbackSpeed
    }

    fun reloadCurrentTrack() {
        // This goes through the same end of playback path as a finished track, but with the error
        // flag set.
        handleEndOfPlayback(true)
    }

    fun refreshQueue() {
        updateQueueState()
    }

    protected fun getMediaPlayer(): MediaPlayer? {
        return this.mediaPlayer
    }

    protected fun getServiceHandler(): app.audio.ServiceHandler? {
        return this.serviceHandler
    }

    fun initializeRequest(incomingAudioRequest: AudioRequest) {
        Log.d("logging_audio", "init AudioService")
        // A request without a url while a track is prepared keeps the current track. Only the
        // session state is republished, with paused true, which adds the paused error message.
        if(StringUtils.isNullOrEmpty(incomingAudioRequest.url) && mediaPlayer != null && prepared) {
            updatePlaybackSessionState(true)
            return
        }
        // The previous request is kept so that its position can be saved after currentRequest has
        // already been replaced.
        val previousRequest = this.currentRequest
        this.currentRequest = incomingAudioRequest
        if(incomingAudioRequest.audioId.isNotEmpty()) {
            saveAudioId(incomingAudioRequest.audioId)
        }
        // The subclass hook runs after the new request is in place and before the player is set up
        // for it.
        prepareNextTrack()

        if (mediaPlayer == null) {
            // The partial wake lock keeps the CPU running during playback with the screen off. The
            // same attributes are used for the audio focus request.
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            mediaPlayer!!.setAudioAttributes(createAudioAttributes())
            mediaPlayer!!.setOnPreparedListener(this@AudioPlaybackService)
            mediaPlayer!!.setOnCompletionListener(this@AudioPlaybackService)
            mediaPlayer!!.setOnSeekCompleteListener(this@AudioPlaybackService)
            mediaPlayer!!.setOnErrorListener(this@AudioPlaybackService)
        } else {
            // On reuse, the outgoing track's position is saved first. prepared is then cleared so
            // the guarded methods stop querying the player during reset and prepare.
            saveCurrentPosition(previousRequest)
            prepared = false
            try {
                // reset() returns the player to idle, so that startPlayer can call setDataSource
                // again. If it throws, the exception is logged and startPlayer still runs.
                mediaPlayer!!.reset()
            } catch (e: IllegalStateException) {
                Log.e("logging_audio", "IllegalStateException in init(): $e")
            }
        }
        startPlayer()
    }

    protected fun isPreparing(): Boolean {
        return preparing
    }

    /**
     * abandonFocus is true for user pauses and permanent focus loss. It is false for transient
     * loss, so that focus and resumption stay possible.
     */
    fun pausePlayer(abandonFocus: Boolean) {
        try {
            if (mediaPlayer != null && prepared) {
                if (mediaPlayer!!.isPlaying) {
                    // The wifi lock is released as soon as playback pauses. playPlayer acquires it
                    // again.
                    releaseWifiLock()
                    mediaPlayer!!.pause()
                    if (abandonFocus) {
                        abandonAudioFocus()
                    }
                    updateDisplayCover()
                    updatePlaybackSessionState(false)
                    // From API 26, a pause that gives up focus leaves the foreground state but
                    // keeps the notification, because false is passed.
                    if (abandonFocus && FeatureFlags.isApi26OrLater()) {
                        stopForegroundCompat(false)
                    }
                    notifyPlaybackState(0)
                    return
                }
            }
            // If the player exists but is unprepared or already paused, nothing is paused. The
            // session state is still republished so that controllers stay in step.
            if (mediaPlayer != null) {
                Log.d("logging_audio", "pause unexpectedly found player to not be playing; just updating playback session state")
                updatePlaybackSessionState(false)
            }
        } catch (ise: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in pause() method: " + ise.message)
        }
    }

    /**
     * Only shutdownService uses this. The session is already released there, so no state is
     * published and the foreground state is left alone.
     */
    private fun pauseAndAbandonFocus() {
        try {
            if (mediaPlayer != null && prepared) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    abandonAudioFocus()
                }
            }
        } catch (ise: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in pause() method: " + ise.message)
        }
    }

    /**
     * The service stops only when the given id matches the prepared current request. Every other
     * id, or an unprepared player, is ignored.
     */
    fun stopAudioById(audioId: String) {
        try {
            if (mediaPlayer != null && prepared) {
                if (currentRequest?.audioId == audioId) {
                    shutdownService()
                }
            }
        } catch (ise: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in stopSpecificAudio() method: " + ise.message)
            abandonAudioFocus()
        }
    }

    fun playPlayer(requestFocus: Boolean, skipAnimation: Boolean) {
        // After a shutdown that was suppressed by a bound client, the player's state cannot be
        // trusted. The whole request is therefore reloaded through initializeRequest, and the play
        // request is not continued.
        if(errorOccurred && currentRequest != null) {
            Log.e("logging_audio", "play defers to init, since an error has occurred previously...")
            errorOccurred = false
            // retryingInit is true only during the synchronous initializeRequest call, which is
            // where saveCurrentPosition reads it.
            retryingInit = true
            initializeRequest(currentRequest!!)
            retryingInit = false
            return
        }
        // Callers that already hold focus, such as the AUDIOFOCUS_GAIN handler, pass false. If
        // focus is denied, nothing is played.
        if(requestFocus && !requestAudioFocus()) {
            return
        }
        try {
            if (mediaPlayer != null && prepared) {
                if (!mediaPlayer!!.isPlaying) {
                    acquireWifiLock()
                    mediaPlayer!!.start()
                    // skipAnimation is passed on as the paused argument of the foreground hook.
                    updateForegroundState(skipAnimation)
                    updatePlaybackSessionState(false)
                    notifyPlaybackState(1)
                    // The audio id is saved again on every resume, but not for requests with an
                    // empty id.
                    if(currentRequest!!.audioId.isNotEmpty()) {
                        saveAudioId(currentRequest!!.audioId)
                    }
                }
            }
        } catch (ise: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in play() method: ${ise.message}")
            abandonAudioFocus()
        }
    }

    fun refreshPlaybackSession() {
        Log.d("logging_audio_auto", "refreshing playback session")
        // The dirty flag forces a brand new builder, so the custom actions and their icons are
        // rebuilt as well.
        sessionDirty = true
        updatePlaybackSessionState(false)
    }

    /**
     * Creates the session and its callbacks lazily. Every call, including the first, then
     * re-applies metadata, the recently played queue and the active flag, so callers can use it as
     * a full session refresh.
     */
    protected fun getOrCreateMediaSession(): MediaSessionCompat {
        if (mediaSession == null) {
            Log.d("logging_audio", "creating new media session")
            mediaSession = MediaSessionCompat(this@AudioPlaybackService, "appAudioSession")
            // A MediaBrowserServiceCompat accepts its session token only once, so a session
            // created again after release keeps the first token registered.
            if (sessionToken == null) {
                setSessionToken(mediaSession!!.sessionToken)
            } else {
                Log.d("logging_audio", "skipping duplicate session token setting...")
            }
            // Most callbacks do not touch the player directly. They post numbered messages to
            // serviceHandler, whose looper comes from the service's HandlerThread.
            mediaSession!!.setCallback(object : MediaSessionCompat.Callback() {

                override fun onPlay() {
                    super.onPlay()
                    Log.d("logging_audio", "MediaSession::onPlay")
                    // If serviceHandler is null, as it is after onDestroy, the command is dropped
                    // silently.
                    if (serviceHandler != null) {
                        val message = serviceHandler!!.obtainMessage()
                        message.what = 102
                        serviceHandler!!.sendMessage(message)
                    }
                    if(isClientConnected()) {
                        notifyClientConnected()
                    }
                }

                override fun onPause() {
                    super.onPause()
                    Log.d("logging_audio", "MediaSession::onPause")
                    if (serviceHandler != null) {
                        val message = serviceHandler!!.obtainMessage()
                        // onPause and onStop post the same code, so stop from a controller is
                        // handled exactly like pause.
                        message.what = 101
                        serviceHandler!!.sendMessage(message)
                    }
                }

                override fun onStop() {
                    super.onStop()
                    Log.d("logging_audio", "MediaSession::onStop")
                    if (serviceHandler != null) {
                        val message = serviceHandler!!.obtainMessage()
                        message.what = 101
                        serviceHandler!!.sendMessage(message)
                    }
                }

                override fun onSeekTo(pos: Long) {
                    super.onSeekTo(pos)
                    Log.d("logging_audio", "MediaSession::onSeekTo; pos == $pos")
                    // The session gives milliseconds, and the handler receives whole seconds
                    // capped to Int range. For example, 90500 ms becomes 90.
                    val seconds: Int = min(Int.MAX_VALUE.toLong(), pos / 1000).toInt()
                    if (serviceHandler != null) {
                        val message = serviceHandler!!.obtainMessage()
                        message.what = 108
                        message.arg1 = seconds
                        serviceHandler!!.sendMessage(message)
                    }
                }

                override fun onSkipToNext() {
                    super.onSkipToNext()
                    Log.d("logging_audio", "MediaSession::onSkipToNext")
                    if(serviceHandler != null) {
                        val message = serviceHandler!!.obtainMessage()
                        message.what = 114
                        serviceHandler!!.sendMessage(message)
                    }
                }

                override fun onSkipToPrevious() {
                    super.onSkipToPrevious()
                    Log.d("logging_audio", "MediaSession::onSkipToPrevious")
                    if(serviceHandler != null) {
                        val message = serviceHandler!!.obtainMessage()
                        message.what = 113
                        serviceHandler!!.sendMessage(message)
                    }
                }

                override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
                    super.onPlayFromMediaId(mediaId, extras)
                    Log.d("logging_audio_auto", "MediaSession::onPlayFromMediaId; mediaId == $mediaId")

                    // Media ids come from the cache built for browsing, so a play request for an
                    // id that was never listed or has been cleared finds no request.
                    val audioRequest: AudioRequest? = getMediaCache().getAudioRequest(mediaId)
                    logDebugMessage("mediaId == ${StringUtils.truncate(mediaId)}")
                    if(audioRequest != null) {
                        addToRecentlyPlayed(mediaId, audioRequest)
                        // The media id is only remembered for requests that have a url, matching
                        // addToRecentlyPlayed, which skips such requests.
                        if(!StringUtils.isNullOrEmpty(audioRequest.url)) {
                            setCurrentMediaId(mediaId)
                        }
                        sendAudioRequest(audioRequest)
                        // reportError is called in both branches, with a message that states the
                        // outcome.
                        reportError(Throwable("Successfully started an audio from mediaId."))
                    } else {
                        reportError(Throwable("Error playing track from mediaId; cached audioRequest not found!"))
                        Log.e("logging_audio_auto", "Error playing track from mediaId: cached audioRequest for mediaId == ${mediaId}not found!")
                    }
                }

                override fun onPlayFromSearch(query: String, extras: Bundle?) {
                    super.onPlayFromSearch(query, extras)
                    Log.d("logging_audio", "MediaSession::onPlayFromSearch; query == ${query}")
                    // findMatch gives a pair of the media id and its cached request. After that,
                    // the flow is the same as onPlayFromMediaId.
                    val queryResult: Pair<String, AudioRequest>? = getMediaCache().findMatch(query)
                    logDebugMessage("query == ${StringUtils.truncate(query)}")
                    if(queryResult != null) {
                        addToRecentlyPlayed(queryResult.first, queryResult.second)
                        if(!StringUtils.isNullOrEmpty(queryResult.second.url)) {
                            setCurrentMediaId(queryResult.first)
                        }
                        sendAudioRequest(queryResult.second)
                        reportError(Throwable("Successfully started an audio from search."))
                    } else {
                        reportError(Throwable("Error playing track from search; no query result found!"))
                        Log.e("logging_audio_auto", "Error playing track from search: no result for query == $query found!")
                    }
                }

                override fun onSkipToQueueItem(queueId: Long) {
                    Log.d("logging_audio_auto", "MediaSession::onSkipToQueueItem: queue id == $queueId")
                    // Queue ids come from the RecentlyPlayed queue that was set on the session.
                    // The entry is added again and the session queue is refreshed before it plays.
                    val cachedAudioRequest: Pair<AudioRequest, MediaItemData>? = RecentlyPlayed.getRecent(queueId, this@AudioPlaybackService)
                    if(cachedAudioRequest != null) {
                        val audioRequest = cachedAudioRequest.first
                        val mediaData = cachedAudioRequest.second
                        RecentlyPlayed.addRecent(audioRequest, mediaData, this@AudioPlaybackService)
                        refreshMediaSession()
                        setCurrentMediaId(mediaData.mediaId)
                        sendAudioRequest(audioRequest)
                    } else {
                        Log.e("logging_audio_auto", "Error playing recently played track from Android Auto; AudioRequest for QueueId == $queueId not found!")
                    }
                }

                override fun onCustomAction(action: String, extras: Bundle?) {
                    // An unknown action leaves the handle at 0, so no message is sent.
                    var actionHandle = 0
                    var actionArgument = 0
                    when (action) {
                        "playback_session_action_rewind" -> actionHandle = 103
                        "playback_session_action_forward" -> actionHandle = 104
                        "playback_session_action_play_speed" -> {
                            actionHandle = 110
                            // The speed action sends the ordinal of the speed after the current
                            // one, so each press steps through PlaySpeed.
                            actionArgument = getPlaybackSpeed().next().ordinal
                        }
                    }
                    if(serviceHandler != null && actionHandle > 0) {
                        val message = serviceHandler!!.obtainMessage()
                        message.what = actionHandle
                        if(actionHandle == 110) {
                            message.arg1 = actionArgument
                        }
                        serviceHandler!!.sendMessage(message)
                    }
                }
            })
        }

        if(metadataBuilder == null) {
            metadataBuilder = MediaMetadataCompat.Builder()
        }

        // The duration stays -1 until the player is prepared. A prepared player also has its state
        // republished; otherwise a STATE_NONE state is sent.
        var duration = -1
        if (mediaPlayer != null && prepared) {
            try {
                duration = mediaPlayer!!.duration
                updatePlaybackSessionState(false)
            } catch (ise: IllegalStateException) {
                Log.e("logging_audio", "IllegalStateException during initial updatePlaybackSessionState: ${ise.message}")
            }
        } else {
            sendEmptyPlaybackState()
        }

        // With no request loaded yet, both title and artist fall back to the same placeholder
        // character.
        val title = currentRequest?.title ?: "\u2026"
        val artist = currentRequest?.artist ?: "\u2026"

        metadataBuilder!!.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration.toLong())
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)

        // The subclass adds or overrides metadata after the base keys, so its values win for any
        // key it sets.
        applyMetadata(metadataBuilder!!)

        mediaSession!!.setMetadata(metadataBuilder!!.build())
        // The queue shown to controllers is always the recently played list, not the current
        // playback queue.
        mediaSession!!.setQueue(RecentlyPlayed.getQueueItems(this))
        mediaSession!!.setQueueTitle(getString(R.string.audio_queue_title))
        mediaSession!!.setActive(true)

        return mediaSession!!
    }

    private fun sendAudioRequest(request: AudioRequest?) {
        serviceHandler?.let { handler ->
            val message = handler.obtainMessage()
            // what keeps its default value, and the request travels serialised under the key
            // audioRequest. The message is dropped if there is no handler.
            message.arg1 = 1
            val bundle = Bundle()
            bundle.putSerializable("audioRequest", request)
            message.data = bundle
            serviceHandler!!.sendMessage(message)
        }
    }

    /**
     * Remember where in an audio file the user left off listening.
     *
     * @param request the request to save
     */
    private fun saveCurrentPosition(request: AudioRequest?) {
        // A null request saves nothing. Every caller only reaches here with a non-null
        // mediaPlayer, which the !! below relies on.
        val currRequest = request ?: return
        try {
            // The position is stored in whole seconds, so 12345 ms is saved as 12.
            val pos = mediaPlayer!!.currentPosition / 1000
            // A zero position is normally saved, so a track restarted from the beginning stores 0.
            // It is skipped only during an error retry.
            if(pos > 0 || !retryingInit) {
                // Requests without an audio id are keyed by url in SpeedPreferences. All others go
                // to the subclass under their audio id.
                if (StringUtils.isNullOrEmpty(currRequest.audioId)) {
                    SpeedPreferences.saveStandalonePosition(currRequest.url, pos, applicationContext)
                } else {
                    savePositionForUrl(currRequest.audioId, pos)
                }
            }
        } catch (ise: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException getting current player position: " + ise.message)
        }
    }

    private fun restorePlaybackPosition(): Boolean {
        // The same two stores and keys as saveCurrentPosition are used, picked by whether the
        // audio id is empty.
        val position: Int? = if(StringUtils.isNullOrEmpty(currentRequest!!.audioId))
            SpeedPreferences.getStandalonePosition(currentRequest!!.url, this@AudioPlaybackService)
        else
            getStoredPosition(currentRequest!!.audioId)

        // Only a stored value above zero counts. Null or 0 means the track starts from the
        // beginning.
        val hasStoredPosition = position != null && position > 0

        // When a seek is issued, onPrepared does not start playback. The start happens in
        // onSeekComplete once the seek has finished.
        if (hasStoredPosition) {
            seekToPosition(position!!)
        }

        // A missing value is only logged for requests with an audio id. Standalone urls often have
        // no stored position.
        if (position == null) {
            if(!StringUtils.isNullOrEmpty(currentRequest!!.audioId)) {
                Log.e("logging_audio", "Unable to find current position in DB for ${currentRequest!!.audioId}")
            }
        }

        return hasStoredPosition
    }

    /**
     * Synchronous function for updating the PlaybackStateCompat object associated with the current
     * MediaSession.
     */
    private fun updatePlaybackSessionState(paused: Boolean = false) {
        Log.d("logging_audio", "updating playback session state")
        // Example: a call with paused true sets dirty, builds a fresh builder and adds the error
        // message. The next call with paused false is still dirty because pausedByUser is true, so
        // the message is dropped.
        sessionDirty = sessionDirty || paused || pausedByUser
        pausedByUser = paused

        if(playbackStateBuilder == null || sessionDirty) {
            Log.d("logging_audio", "recreating PlaybackStateCompat builder")
            sessionDirty = false
            playbackStateBuilder = PlaybackStateCompat.Builder()
            customActionsAdded = false
        }

        // The reported speed is the player's actual speed from API 23 on, or 1 before that or when
        // params cannot be read.
        var playSpeed: Float = if(FeatureFlags.isApi23OrLater()) {
            try {
                mediaPlayer?.playbackParams?.speed ?: 1F
            } catch(ise: IllegalStateException) {
                Log.e("logging_audio", "Exception retrieving player speed")
                1F
            }
        } else {
            1F
        }

        if(playbackStateBuilder != null && mediaSession != null) {
            // An unprepared player always reports STATE_PAUSED, and only a prepared, running
            // player reports STATE_PLAYING.
            val playState: Int = if(isPlayerReady()) {
                if(mediaPlayer?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            } else {
                PlaybackStateCompat.STATE_PAUSED
            }
            Log.d("logging_audio", "isPlaying == $playState")

            // A paused state is sent with speed 0, so controllers do not move the position forward
            // on their own.
            if(playState == PlaybackStateCompat.STATE_PAUSED) {
                playSpeed = 0F
            }

            // requests with an audio id additionally allow skipping to the previous and next track
            val mediaActions = if(currentRequest != null && !StringUtils.isNullOrEmpty(currentRequest!!.audioId))
                    3895L
                else
                    3847L

            // The position is read from the player when there is one, or 0 otherwise.
            val playbackState = playbackStateBuilder!!.setState(playState, mediaPlayer?.currentPosition?.toLong()?:0L, playSpeed)
                .setActions(mediaActions)

            if(!customActionsAdded) {
                customActionsAdded = true
                // The builder keeps these actions across later setState calls, which is why they
                // are added only when the builder is new.
                playbackState
                    .addCustomAction(PlaybackStateCompat.CustomAction.Builder("playback_session_action_rewind", getString(R.string.audio_action_rewind), getRewindIcon()).build())
                    .addCustomAction(PlaybackStateCompat.CustomAction.Builder("playback_session_action_forward", getString(R.string.audio_action_forward), getForwardIcon()).build())

                // The speed action exists only where speeds can be changed. Its icon comes from
                // the saved preference, not from the playbackSpeed field.
                if(FeatureFlags.isApi23OrLater()) {
                    playbackState.addCustomAction(
                        PlaybackStateCompat.CustomAction.Builder("playback_session_action_play_speed", getString(R.string.audio_action_play_speed), getSpeedActionBuilder().getIcon(SpeedPreferences.getPlaybackSpeed(this))).build())
                }
            }

            if(paused) {
                // With paused true, the state carries this error code, and the string of the
                // getPlayPauseIcon resource is used as its message.
                playbackState.setErrorMessage(PlaybackStateCompat.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED, getString(getPlayPauseIcon()))
            }

            // A running player with a reported speed below 0.01 is not published. The state is
            // left for scheduleProgressCheck to send within about 1.5 seconds.
            if(isPlayingSilently(playSpeed)) {
                deferredStateUpdate = true
            } else {
                mediaSession!!.setPlaybackState(playbackState.build())
            }
        }
    }

    private fun refreshMediaSession() {
        // Only the queue is replaced. Metadata and playback state are left alone.
        mediaSession?.setQueue(RecentlyPlayed.getQueueItems(this))
    }

    /**
     * Called when media is ready to be played; requests audio focus before starting playback.
     *
     * @param player the player that was prepared for playback.
     */
    override fun onPrepared(player: MediaPlayer?) {
        // Called by MediaPlayer once prepareAsync finishes. From here on, the guarded player
        // methods work.
        Log.d("logging_audio", "onPrepared")
        preparing = false
        prepared = true
        onPreparingStateChanged()
        // Without audio focus, playback is not started and the service shuts down. With a bound
        // client, that only pauses and marks the error.
        if (!requestAudioFocus()) {
            shutdownService()
            return
        } else {
            if(isClientConnected()) {
                notifyClientConnected()
            }

            // Either a seek to the stored position is issued, with the start deferred to
            // onSeekComplete, or playback starts immediately from the beginning.
            if(!restorePlaybackPosition()) {
                startInitialPlayback(mediaPlayer)
            }

            // A cover update that came in while the player was preparing is applied now.
            if (coverPending) {
                updateCoverImage()
            }
            loadQueueItems()
            updateQueueState()

            // The stored speed is read back for every prepared track. Applying it can start the
            // player, which setPlaybackSpeed checks and undoes only if the player had been paused.
            playbackSpeed = SpeedPreferences.getPlaybackSpeed(this)
            setPlaybackSpeed(playbackSpeed)

            startPlaybackTimers()
            // Starts the repeating check that publishes held-back state updates.
            scheduleProgressCheck()
            logDuration()
        }
    }

    private fun scheduleProgressCheck() {
        // The check reposts itself every 1500 ms while the player is prepared. It stops once
        // prepared is false or the player is gone, and nothing is scheduled without a handler.
        serviceHandler?.postDelayed(
            {
                if (mediaPlayer != null && prepared) {
                    if (deferredStateUpdate) {
                        deferredStateUpdate = false
                        try {
                            updatePlaybackSessionState(false)
                        } catch (ise: IllegalStateException) {
                            Log.e("logging_audio", "IllegalStateException updating session state: ${ise.message}")
                        }
                    }
                    scheduleProgressCheck()
                }
            },
            1500L
        )
    }

    /**
     * Logs the duration as minutes and seconds; for example, 754 s is logged as 12:34.
     */
    private fun logDuration() {
        try {
            val duration = mediaPlayer!!.duration / 1000
            val formattedDuration: String = "${duration / 60}:${duration % 60}"
            Log.d("logging_audio", "duration of current audio: $formattedDuration")
        } catch(ise: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException during logDuration: $ise")
        }

    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e("logging_audio", "MediaPlayer error occurred in AudioService: what == $what, extra == $extra")
        shutdownService()
        return true
    }

    /**
     * After a finished track the player is rewound to 0 and left paused, and focus and the wifi
     * lock are released. The subclass then decides what plays next.
     */
    override fun onCompletion(mp: MediaPlayer) {
        Log.d("logging_audio", "onCompletion")
        try {
            releaseWifiLock()
            mp.pause()
            abandonAudioFocus()
            mp.seekTo(0)
            // Only requests with an audio id are recorded as recent tracks.
            if(currentRequest!!.audioId.isNotEmpty()) {
                saveRecentTrack(currentRequest!!.audioId)
            }
            updateDisplayCover()
            sendDelayedState(-1)
            // If any earlier step throws IllegalStateException, the rest is skipped, including
            // handleEndOfPlayback.
            handleEndOfPlayback(false)
        } catch (ise: IllegalStateException) {
            Log.e("logging_audio", "Illegal state when trying to pause and rewind player in onCompletion: ${ise.stackTrace}")
        }
    }

    override fun onSeekComplete(player: MediaPlayer?) {
        Log.d("logging_audio", "onSeekComplete")
        // Only the seek that follows restorePlaybackPosition starts playback. Later seek
        // completions find the flag already set.
        if(!initialSeekPending) {
            startInitialPlayback(player)
        }
    }

    private fun startInitialPlayback(player: MediaPlayer?) {
        // The flag is set before start, so even a failed start closes the onSeekComplete path.
        initialSeekPending = true
        try {
            Log.d("logging_audio", "startInitialPlayback")
            player!!.start()
        } catch(exc: Exception) {
            Log.d("logging_audio", "exception during startInitialPlayback: $exc")
            logDebugMessage("audio url: ${currentRequest?.url?.let { StringUtils.truncate(it) }
                ?: "unknown"}")
            reportError(Error("startInitialPlayback failed. Reason: $exc"))
            // postDelayed returns a non-null Boolean, so the elvis branch runs only when
            // serviceHandler is null. The shutdown then happens at once instead of after 1000 ms.
            serviceHandler?.postDelayed({ shutdownService() }, 1000)?:shutdownService()
        }
        // The playback state notification and the foreground update run after both success and
        // failure.
        onPlaybackStateNotify(-1)
        updateForegroundState(false)
    }

    protected fun isPlayerReady() = this.prepared

    protected fun isClientConnected() = this.clientBound

    protected fun isStopping() = this.stopping

    protected fun addToRecentlyPlayed(mediaId: String?, cachedAudioRequest: AudioRequest) {
        // Recent entries are only recorded while a browser client is bound, and only for requests
        // that have a url.
        if(!isClientConnected()) return
        if(StringUtils.isNullOrEmpty(cachedAudioRequest.url)) return
        // The entry needs the media item cached for this id. Without it, the request still plays
        // but is not added to the queue.
        val mediaData = getMediaCache().getMediaItem(mediaId)
        if(mediaData != null) {
            RecentlyPlayed.addRecent(cachedAudioRequest, mediaData, this)
            refreshMediaSession()
        } else {
            Log.e("logging_audio_auto", "Unable to add audio track to recently played queue; No MediaItemData cached for $mediaId")
        }
    }

    /**
     * Sets the data source and starts an asynchronous prepare. Success goes on in onPrepared, and
     * player errors end in onError.
     */
    private fun startPlayer() {
        try {
            Diagnostics.trace()

            // set the data source (local or remote)
            var needsConnection = false
            // For local requests, setLocalDataSource decides whether a network is needed. Remote
            // urls always need one.
            if(currentRequest!!.isLocal()) {
                needsConnection = !setLocalDataSource()
            } else {
                Log.d("logging_audio", "playing remote source: ${currentRequest!!.url}")
                mediaPlayer!!.setDataSource(currentRequest!!.url)
                needsConnection = true
            }

            // If a network is needed but none is available, a request without an audio id shuts
            // the service down. Otherwise the track is marked as failed and
            // handleEndOfPlayback(false) moves on.
            if(needsConnection && !NetworkUtils.isNetworkAvailable(this)) {
                // this is a bad path only for network-dependent content
                Log.d("logging_audio", "needs connection but found none; bailing")
                if(currentRequest!!.audioId.isEmpty()) {
                    shutdownService()
                } else {
                    setSessionTrackError()
                    handleEndOfPlayback(false)
                }
                return
            }

            // Both flags are reset for each new source before prepare. The wifi lock follows
            // whether this source uses the network.
            playingOffline = !needsConnection
            initialSeekPending = false
            // set up wifi + media prepare
            if(playingOffline) {
                releaseWifiLock()
            } else {
                acquireWifiLock()
            }
            preparing = true
            onPreparingStateChanged()
            // Any exception here, including an IOException from a data source, leads to a report
            // and a shutdown after 1000 ms, or at once without a handler.
            mediaPlayer!!.prepareAsync()
        } catch (exc: Exception) {
            Log.d("logging_audio", "exception during startPlayer: $exc")
            logDebugMessage("audio url: ${currentRequest?.url?.let { StringUtils.truncate(it) }
                ?: "unknown"}")
            reportError(Error("player.prepare failed. Reason: $exc"))
            serviceHandler?.postDelayed({ shutdownService() }, 1000)?:
                shutdownService()
        }
    }

    /**
     * Does nothing without a session. An existing builder is reused only for this STATE_NONE
     * state.
     */
    private fun sendEmptyPlaybackState() {
        if(mediaSession != null) {
            Log.d("logging_audio", "sending empty playback session state")
            if(playbackStateBuilder == null) {
                playbackStateBuilder = PlaybackStateCompat.Builder()
                customActionsAdded = false
            }

            val emptyPlaybackState = playbackStateBuilder!!.setState(PlaybackStateCompat.STATE_NONE, 0L, 0F).build()
            // The dirty flag makes the next real update start from a fresh builder instead of the
            // one that holds STATE_NONE.
            sessionDirty = true

            mediaSession!!.setPlaybackState(emptyPlaybackState)
        }
    }

    private fun saveRootHints(rootHints: Bundle?) {
        // The key is the root children limit extra that media browser clients may send. Its value
        // sets the media cache's level.
        if(rootHints != null && rootHints.containsKey("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT")) {
            val childrenLimit = rootHints.getInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT")
            Log.d("logging_audio_auto", "saving root hints: max root children == $childrenLimit")
            getMediaCache().setCacheLevel(childrenLimit)
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("logging_audio", "onAudioFocusChange received: $focusChange")
        when (focusChange) {
            // Focus gain resumes playback only after a transient loss, and without asking for
            // focus again. Other focus changes that are not listed are ignored.
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (resumeOnFocus) {
                    resumeOnFocus = false
                    playPlayer(false, false)
                }
            }
            // A permanent loss pauses playback and gives up focus, so playback will not resume on
            // its own.
            AudioManager.AUDIOFOCUS_LOSS -> pausePlayer(true)
            // Ducking is handled like a transient loss: playback pauses instead of getting
            // quieter, and resumes on the next gain.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                resumeOnFocus = true
                pausePlayer(false)
            }
        }
    }

    private fun acquireWifiLock() {
        // Offline playback never takes the lock. Creation and acquire errors are only logged.
        if(playingOffline) return
        try {
            if (wifiLock == null) {
                Log.d("logging_audio", "creating wifiLock")
                wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "audioServiceLock"
                )
            }
            // Acquiring only while the lock is not held keeps repeated play calls from stacking
            // acquisitions on a reference counted lock.
            if (wifiLock?.isHeld == false) {
                Log.d("logging_audio", "acquiring wifiLock")
                wifiLock!!.acquire()
            }
        } catch (e: Exception) {
            Log.e("logging_audio", "Exception creating or acquiring wifiLock: $e")
        }
    }

    private fun releaseWifiLock() {
        try {
            // Releases only a lock that is held, so calling this several times in a row does
            // nothing more.
            if (wifiLock?.isHeld == true) {
                Log.d("logging_audio", "releasing wifiLock")
                wifiLock!!.release()
            }
        } catch (e: Exception) {
            Log.e("logging_audio", "Exception releasing wifiLock: $e")
        }
    }

    /**
     * Media usage with speech content, shared by the player and the API 26 focus request.
     */
    private fun createAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    private fun requestAudioFocus(): Boolean {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        return if (FeatureFlags.isApi26OrLater()) {
            // The focus request is built once and cached, because abandonAudioFocusRequest has to
            // get the same object. A delayed or failed grant returns false.
            if (audioFocusRequest == null) {
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(createAudioAttributes())
                        .setOnAudioFocusChangeListener(this)
                        .build()
            }
            audioManager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } else {
            // Before API 26, focus is tied to this listener, which abandonAudioFocus passes again.
            audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    private fun abandonAudioFocus() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        if (FeatureFlags.isApi26OrLater()) {
            // Nothing is abandoned on API 26 or later if focus was never requested.
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
            }
        } else {
            audioManager.abandonAudioFocus(this)
        }
    }

    fun updateCoverImage() {
        // While the player is unready or the service is stopping, the cover is only marked
        // pending, and onPrepared applies it later.
        if (prepared && mediaPlayer != null && !stopping) {
            coverPending = false
            try {
                if (mediaPlayer!!.isPlaying) {
                    // A playing track refreshes through the foreground state, and a paused one
                    // updates only the displayed cover.
                    updateForegroundState(false)
                } else {
                    updateDisplayCover()
                }
                sendPlaybackEvent(206)
            } catch (ise2: IllegalStateException) {
                Log.e("logging_audio", "IllegalStateException when updating cover image: ${ise2.message}")
            }
        } else {
            coverPending = true
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d("logging_audio", "AudioService::onBind called:${intent.action}")
        // Media browser clients get the MediaBrowserServiceCompat binder and mark the client as
        // bound. All other intents get a Messenger that delivers to serviceHandler.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE == intent.action) {
            clientBound = true
            return super.onBind(intent)
        } else {
            if(messenger == null) {
                // The Messenger is created once and shared by all non-browser clients until
                // onDestroy clears it.
                messenger = Messenger(serviceHandler)
            }
            return messenger!!.binder
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.d("logging_audio", "AudioService::onUnbind called: " + intent.action)
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE == intent.action) {
            clientBound = false
        }
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        Log.d("logging_audio", "AudioService::onRebind called: ${intent.action}")
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE == intent.action) {
            // A rebinding browser client restores the bound flag that onUnbind cleared.
            clientBound = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = serviceHandler!!.obtainMessage()
        // A start action forwards its start id and all extras. Any other action is mapped to a
        // code by ActionCodes.
        if (intent != null && "audioservice.INTENT_ACTION_START_SERVICE" == intent.action) {
            message.arg1 = startId
            message.data = extrasOf(intent)
        } else if (intent != null && intent.action != null) {
            message.what = ActionCodes.fromAction(intent.action)
        } else if (intent != null && intent.extras != null) {
            val extras = intent.extras!!
            if (extras.containsKey("audioservice.INTENT_ACTION_REFRESH_SESSION")) {
                message.what = ActionCodes.fromAction("audioservice.INTENT_ACTION_REFRESH_SESSION")
            }
        }
        serviceHandler!!.sendMessage(message)
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun extrasOf(intent: Intent?): Bundle? {
        return intent?.extras
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("logging_audio", "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
        // Removing the task stops playback and the service, unless a browser client is still
        // bound, in which case playback only pauses.
        shutdownService()
    }

    override fun onRefreshRequested() {
        if(serviceHandler != null) {
            val message = serviceHandler!!.obtainMessage()
            // Refresh requests are posted with code 112 instead of being handled on the caller's
            // thread.
            message.what = 112
            serviceHandler!!.sendMessage(message)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Created first, so browser clients can connect as soon as the service exists.
        browseHelper = AutoAccessHelper(this)
        Log.d("logging_audio", "${this.javaClass.simpleName}::onCreate")
        isServiceRunning = true
        stopping = false
        // initPlatformResources runs before the handler and its thread are created.
        initPlatformResources()
        ImageLoader.reset()
        updateForegroundState(true)
        // A HandlerThread at urgent audio priority keeps handler work off the main thread.
        // serviceHandler is built with its looper and used by onStartCommand, onBind and the
        // session callbacks.
        handlerThread = HandlerThread(
            "ServiceStartArguments",
            Process.THREAD_PRIORITY_URGENT_AUDIO
        )
        handlerThread!!.start()
        looper = handlerThread!!.looper
        serviceHandler = app.audio.ServiceHandler(this, looper!!)
    }

    override fun onDestroy() {
        isServiceRunning = false
        // Handler references are cleared first, so the session callbacks and onRefreshRequested
        // drop any later commands.
        looper = null
        messenger = null
        serviceHandler = null
        // The player is released before focus and the lock, and its position is saved while it can
        // still be read.
        stopAndReleasePlayer()
        releaseWifiLock()
        abandonAudioFocus()
        audioFocusRequest = null
        releaseResources()
        currentRequest = null
        ImageLoader.reset()
        getMediaCache().clearCache()
        // quitSafely still handles messages that are already due but drops delayed ones. That ends
        // the progress check chain and any pending delayed shutdown.
        handlerThread!!.quitSafely()
        handlerThread = null
        Log.d("logging_audio", "destroying AudioService")
        super.onDestroy()
    }

    private fun stopAndReleasePlayer() {
        if (mediaPlayer != null) {
            Log.d("logging_audio", "stopAndReleasePlayer")
            try {
                // The position must be saved before stop and release, because a released player
                // cannot report it.
                saveCurrentPosition(currentRequest)
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
                // The remote source is released only for requests with an audio id.
                if(!StringUtils.isNullOrEmpty(currentRequest!!.audioId)) {
                    releaseRemoteSource()
                }
            } catch (ise: IllegalStateException) {
                Log.d("logging_audio", "IllegalStateException during stopAndReleasePlayer")
            }
        }
    }

    /**
     * @return True if the player is playing while the reported playback speed is (almost) zero
     */
    private fun isPlayingSilently(playSpeed: Float): Boolean {
        // The 0.01 threshold compares with the speed updatePlaybackSessionState reports. That
        // speed is already 0 for paused states, so this only matches a player that is running.
        return prepared && mediaPlayer != null && mediaPlayer!!.isPlaying && playSpeed < 0.01F
    }
}
