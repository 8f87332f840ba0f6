/*
 * Drives a floating audio control, its onboarding hint and two bottom-sheet dialogs, and talks to
 * the playback service over Android Messengers. All shared state lives on the partner's
 * audioController: the service messenger and reply messenger, the bound flag and service
 * connection, the two dialogs, three stored animators, the auto-hide timer, the resting x position
 * and the dragging and expanded flags. Playback starts in startAudio, which either sends the
 * request to a bound, running service or starts the service and then binds to it. The service's
 * data comes back through the update methods, which push it into whichever dialogs are attached
 * and into the floating view. A service messenger must be set through setAudioServiceMessenger
 * before any request; until then each send hits a null messenger and is only logged.
 */
package app.util

import app.audio.AudioPlaybackService
import app.audio.AudioRequest
import app.audio.ImageLoader
import app.audio.PlaySpeed
import app.audio.download.AudioDownloadData
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.util2.ButtonTinter
import app.util2.FeatureFlags
import app.callbacks.AudioDialogPartner
import app.callbacks.AudioPlaylistPartner
import app.callbacks.AudioUiHelperPartner
import app.callbacks.ServiceMessengerPartner
import app.playlist.AudioClientData
import app.playlist.AudioController
import app.playlist.AudioIsPreparingState
import app.playlist.AudioPlayState
import app.playlist.AudioPositionData
import app.playlist.AudioServiceConnection
import app.playlist.ClientMessageHandler
import app.preferences.AppPreferences
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import android.view.VelocityTracker
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.AppAudioService
import de.tordevo.android.app.spon.audio.ui.AudioBottomSheetDialog
import de.tordevo.android.app.spon.audio.ui.AudioPlaylistBottomSheetDialog
import java.lang.ref.WeakReference
import java.util.Timer
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object FloatingAudioUiHelper {
    /**
     * Takes a weak reference so a pending caller does not keep the activity alive; it returns
     * quietly if the activity has been collected or the onboarding view is absent. The fade runs
     * for 1200 ms, and its listener gets the same weak reference.
     */
    internal fun fadeOutOnboarding(activity: WeakReference<AppCompatActivity>) {
        val ctx: AppCompatActivity = activity.get() ?: return
        val view = ctx.findViewById<View>(R.id.podcast_onboarding_view)
        if (view != null) {
            val fadeOut: Animation = AlphaAnimation(1.0f, 0.0f)
            fadeOut.duration = 1200
            fadeOut.setAnimationListener(HideOnboardingAnimationListener(activity))
            view.startAnimation(fadeOut)
        }
    }

    /**
     * Sends a bare message with what 104 and no arguments. The !! turns a missing messenger into a
     * NullPointerException, which is caught and logged, so calling before the service is connected
     * does nothing instead of crashing. The other request methods below follow this same pattern.
     */
    fun forward30Seconds(audioUiHelperPartner: AudioUiHelperPartner) {
        val seekToPositionMsg = Message.obtain(null, 104)
        try {
            audioUiHelperPartner.audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in forward30Seconds: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in forward30Seconds: $e"
            )
        }
    }

    // Ratio of the smaller to the larger x position, clamped to 0.1..1
    internal fun computeSwipeAlpha(saveX: Float, currentX: Float): Float {
        // Swaps the two values so that newX is never larger than reference. Example: resting 900
        // and current 450 give 0.5; current 45 gives 0.05, raised to the 0.1 floor; current 1900
        // is swapped to 900 / 1900, about 0.47.
        var newX = saveX
        var reference = currentX
        if (newX > reference) {
            reference = newX
            newX = currentX
        }
        return if (reference != 0f) {
            max(
                0.1f.toDouble(),
                min(
                    1.0,
                    (newX / reference).absoluteValue.toDouble()
                )
            ).toFloat()
        } else {
            // Reached only when the larger value is exactly 0. It avoids dividing by zero and
            // returns full transparency, below the 0.1 floor.
            0f
        }
    }

    /**
     * Gives the y at which the floating icon rests. getDimension returns pixels, and each term is
     * rounded on its own. Example: screen 2000, nav padding 150, system bar 60, half of onboarding
     * 200 = 100, half of icon 120 = 60, gives 2000 - 150 - 60 - 100 - 60 = 1630.
     */
    private fun computeFloatingMaxY(context: Context): Int {
        val bottomNavBarPadding: Int = context.resources.getDimension(R.dimen.bottom_nav_bar_padding)
            .roundToInt()
        val systemBarHeight = context.resources.getDimension(R.dimen.system_bar_height).roundToInt()
        val onboardingHeight =
            (context.resources.getDimension(R.dimen.podcast_onboarding_height) * 0.5f).roundToInt()
        val floatingHeight =
            (context.resources.getDimension(R.dimen.podcast_floating_icon_size) * 0.5f).roundToInt()
        val screenHeight = ScreenUtils.getScreenHeight(context)
        return screenHeight - bottomNavBarPadding - systemBarHeight - onboardingHeight - floatingHeight
    }

    /**
     * Hides the view at once with no animation, and does nothing if the layout has no onboarding
     * view.
     */
    fun hideOnboardingView(activity: AppCompatActivity) {
        val onboarding = activity.findViewById<View?>(R.id.podcast_onboarding_view)
        onboarding?.visibility = View.GONE
    }

    /**
     * Makes each gesture start with fresh samples. computeSwipeDirection recycles the tracker and
     * nulls it, so the next reset after that obtains a new one.
     */
    internal fun resetVelocityTracker(activity: AudioUiHelperPartner) {
        if (activity.audioController.velocityTracker == null) {
            activity.audioController.velocityTracker = VelocityTracker.obtain()
        } else {
            activity.audioController.velocityTracker!!.clear()
        }
    }

    /**
     * The sheet reference is cleared first, so later isAdded checks on it see no sheet. The
     * slide-in returns early if the floating view is not visible.
     */
    fun detachAudioSheet(activity: AppCompatActivity) {
        (activity as AudioUiHelperPartner).audioController.bottomSheetDialog = null
        animateFloatingSlideIn(activity)
    }

    /**
     * Needs clientData, so it does nothing after hideFloatingAudioUi has cleared it. The activity
     * must also implement AudioDialogPartner, or the cast throws.
     */
    internal fun showAudioBottomSheet(activity: AppCompatActivity) {
        val audioController: AudioController =
            (activity as AudioUiHelperPartner).audioController
        if (audioController.clientData == null) return

        audioController.bottomSheetDialog = AudioBottomSheetDialog(
            activity as AudioDialogPartner, audioController.clientData!!
        )
        audioController.bottomSheetDialog!!.show(activity.supportFragmentManager, "audioBottomSheet")

        // After the sheet is shown, it asks the service for play state, speed and position so the
        // sheet is filled from the service's answers.
        requestAudioPlayState(activity)
        requestPlaybackSpeed(activity)
        requestCurrentPosition(activity)
    }

    /**
     * Builds a new dialog on each call and replaces the stored reference. The activity must
     * implement AudioPlaylistPartner.
     */
    fun showPlaylistBottomSheet(activity: AppCompatActivity) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        audioController.playlistDialog = AudioPlaylistBottomSheetDialog(
            activity as AudioPlaylistPartner
        )
        audioController.playlistDialog!!.show(
            activity.supportFragmentManager,
            "audioPlaylistBottomSheet"
        )
    }

    /**
     * Sends what 101 with no arguments.
     */
    fun pauseAudio(audioUiHelperPartner: AudioUiHelperPartner) {
        val seekToPositionMsg = Message.obtain(null, 101)
        try {
            audioUiHelperPartner.audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in pauseAudio: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in pauseAudio: $e"
            )
        }
    }

    /**
     * Makes a new reply messenger around a ClientMessageHandler for this activity and sends what
     * 106 with it as replyTo. unregisterClientFromService later sends the same stored messenger,
     * so the two calls pair up through audioController.replyMessenger.
     */
    fun registerClientWithService(audioPartner: AudioUiHelperPartner) {
        val audioController = audioPartner.audioController
        audioController.replyMessenger =
            Messenger(ClientMessageHandler(audioPartner as ServiceMessengerPartner))
        val msg = Message.obtain(null, 106)
        msg.replyTo = audioController.replyMessenger
        try {
            audioController.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in registerClientWithService: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in registerClientWithService: $e"
            )
        }
    }

    /**
     * Clearing clientData makes showAudioBottomSheet refuse to open. Removing the touch listener
     * stops a hidden view from reacting to touches.
     */
    fun hideFloatingAudioUi(activity: AppCompatActivity) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        audioController.clientData = null

        val audioUiView: RelativeLayout? = activity.findViewById(R.id.podcast_floating_view)
        audioUiView?.let {
            audioUiView.visibility = View.GONE
            audioUiView.setOnTouchListener(null)
        }

        // If a sheet is attached, it is reset to zero progress, a default play state and the
        // default speed.
        if (audioController.bottomSheetDialog?.isAdded == true) {
            audioController.bottomSheetDialog!!.setProgress(0)
            audioController.bottomSheetDialog!!.setAudioPlayState(AudioPlayState())
            audioController.bottomSheetDialog!!.setPlaySpeed(PlaySpeed.DEFAULT)
        }
    }

    /**
     * Sends what 109 with no arguments.
     */
    fun requestAudioPlayState(audioUiHelperPartner: AudioUiHelperPartner) {
        val audioController = audioUiHelperPartner.audioController
        val seekToPositionMsg = Message.obtain(null, 109)
        try {
            audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in requestAudioPlayState: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestAudioPlayState: $e"
            )
        }
    }

    /**
     * Sends what 105 with no arguments. Its log text uses the name requestAudioServiceStop.
     */
    fun requestAudioStop(activity: AudioUiHelperPartner) {
        val audioController = activity.audioController
        val seekToPositionMsg = Message.obtain(null, 105)
        try {
            audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in requestAudioServiceStop: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestAudioServiceStop: $e"
            )
        }
    }

    /**
     * Sends what 120 with no arguments.
     */
    fun requestCurrentIsPreparingState(audioUiHelperPartner: AudioUiHelperPartner) {
        val seekToPositionMsg = Message.obtain(null, 120)
        try {
            audioUiHelperPartner.audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in requestCurrentIsPreparingState: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestCurrentIsPreparingState: $e"
            )
        }
    }

    /**
     * Sends what 115 with no arguments.
     */
    fun requestCurrentPosition(audioUiHelperPartner: AudioUiHelperPartner) {
        val audioController = audioUiHelperPartner.audioController
        val seekToPositionMsg = Message.obtain(null, 115)
        try {
            audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in requestCurrentPosition: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestCurrentPosition: $e"
            )
        }
    }

    /**
     * Sends what 111 with no arguments. It is called only from showAudioBottomSheet and
     * showFloatingAudioUi.
     */
    private fun requestPlaybackSpeed(activity: AudioUiHelperPartner) {
        val audioController = activity.audioController
        val seekToPositionMsg = Message.obtain(null, 111)
        try {
            audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in requestPlaybackSpeed: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestPlaybackSpeed: $e"
            )
        }
    }

    /**
     * The message is sent only when the client is bound and the service reports it is running.
     * Otherwise it falls back to the request cached in preferences.
     */
    fun resumeAudio(activity: AppCompatActivity) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        if (audioController.bound && AudioPlaybackService.isRunning()) {
            val seekToPositionMsg = Message.obtain(null, 102)
            try {
                audioController.serviceMessenger!!.send(seekToPositionMsg)
            } catch (e: RemoteException) {
                Log.e(
                    "logging_audio",
                    "RemoteException in resumeAudio: $e"
                )
            } catch (e: NullPointerException) {
                Log.e(
                    "logging_audio",
                    "audioServiceMessenger is null in resumeAudio: $e"
                )
            }
        } else {
            // Restarts playback from the cached request with slideInPending false. With nothing
            // cached, an attached sheet is dismissed because there is nothing to resume.
            val audioRequest = AppPreferences.getCachedOnDestroyAudioRequest()
            if (audioRequest != null) {
                startAudio(activity, audioRequest, false)
            } else {
                if (audioController.bottomSheetDialog?.isAdded == true) {
                    audioController.bottomSheetDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Sends what 103 with no arguments.
     */
    fun rewind15Seconds(audioUiHelperPartner: AudioUiHelperPartner) {
        val seekToPositionMsg = Message.obtain(null, 103)
        try {
            audioUiHelperPartner.audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in rewind15Seconds: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in rewind15Seconds: $e"
            )
        }
    }

    /**
     * Cancels any earlier timer first, so only one hide is pending at a time. A new Timer is made
     * on each call because a cancelled Timer cannot be reused.
     */
    private fun startAutoHideTimer(activity: AppCompatActivity) {
        cancelAutoHideTimer(activity)
        val activityWeakReference = WeakReference(activity)
        (activity as AudioUiHelperPartner).audioController.sleepTimer = Timer()
        // java.util.Timer runs the task on its own background thread after 6200 ms, which is
        // longer than the 1200 ms fade-in. The task gets both the weak reference and the activity.
        activity.audioController.sleepTimer!!.schedule(
            PostToUiTimerTask(activityWeakReference, activity), 6200L
        )
    }

    /**
     * Sends what 108 with the given progress in arg1.
     */
    fun seekToPosition(audioUiHelperPartner: AudioUiHelperPartner, progress: Int) {
        val seekToPositionMsg = Message.obtain(null, 108)
        seekToPositionMsg.arg1 = progress
        try {
            audioUiHelperPartner.audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in seekToPosition: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in seekToPosition: $e"
            )
        }
    }

    /**
     * Every request method reads this field; setting it to null makes them log and return.
     */
    fun setAudioServiceMessenger(audioUiHelperPartner: AudioUiHelperPartner, audioServiceMessenger: Messenger?) {
        audioUiHelperPartner.audioController.serviceMessenger = audioServiceMessenger
    }

    /**
     * This flag is read by resumeAudio, startAudio, unbindAudioService and
     * positionFloatingAudioUi's callers through startAudio.
     */
    fun setAudioServiceBound(audioUiHelperPartner: AudioUiHelperPartner, isServiceBound: Boolean) {
        audioUiHelperPartner.audioController.bound = isServiceBound
    }

    /**
     * Sends the enum ordinal in arg1, so the receiver must map it back with the same PlaySpeed
     * order. Reordering the constants changes which speed each number selects.
     */
    fun setPlaybackSpeed(audioUiHelperPartner: AudioUiHelperPartner, playbackSpeed: PlaySpeed) {
        val seekToPositionMsg = Message.obtain(null, 110)
        seekToPositionMsg.arg1 = playbackSpeed.ordinal
        try {
            audioUiHelperPartner.audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in setPlaybackSpeed: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in setPlaybackSpeed: $e"
            )
        }
    }

    /**
     * Returns if the layout has no onboarding view. The view is moved only when it is about to be
     * shown or is already visible.
     */
    fun showOnboardingView(activity: AppCompatActivity, autoHide: Boolean) {
        val llOnboarding = activity.findViewById<View>(R.id.podcast_onboarding_view) ?: return

        if (autoHide || llOnboarding.visibility == View.VISIBLE) {
            val onboardingHeight: Int = activity.resources.getDimension(R.dimen.podcast_onboarding_height)
                .roundToInt()
            val bottomNavBarPadding: Int = activity.resources.getDimension(R.dimen.bottom_nav_bar_padding)
                .roundToInt()
            val systemBarHeight = activity.resources.getDimension(R.dimen.system_bar_height).roundToInt()
            val screenHeight = ScreenUtils.getScreenHeight(activity)
            // Example: 2000 - 200 - 150 - 60 = 1590. With the same numbers the floating icon rests
            // at 1630, which is 40 px lower: half the onboarding height minus half the icon size.
            val posY = screenHeight - onboardingHeight - bottomNavBarPadding - systemBarHeight
            llOnboarding.y = posY.toFloat()
        }

        // With autoHide false, a visible view is only moved. With autoHide true, it fades in over
        // 1200 ms and the hide timer starts.
        if (autoHide) {
            llOnboarding.visibility = View.VISIBLE
            val fadeIn = AlphaAnimation(0.0f, 1.0f)
            fadeIn.duration = 1200
            llOnboarding.startAnimation(fadeIn)
            startAutoHideTimer(activity)
        }
    }

    /**
     * The flag is saved before the dialog is built, so the alert appears at most once even if
     * building the dialog fails.
     */
    fun showNoConnectionSkippingAlert(activity: AppCompatActivity) {
        if (AppPreferences.hasSeenAudioSkipAlert()) return
        AppPreferences.setHasSeenAudioSkipAlert(true)

        val alertDialog: AlertDialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.audio_no_connection_skipping_alert_title))
            .setMessage(activity.getString(R.string.audio_no_connection_skipping_alert_description))
            .setCancelable(true)
            .setPositiveButton(activity.getString(R.string.audio_no_connection_skipping_alert_button), null)
            .create()
        // The dialog is built here and handed to ButtonStyler.styleDialog.
        ButtonStyler.styleDialog(alertDialog)
    }

    /**
     * Sends what 114 with no arguments.
     */
    fun skipToNextAudio(audioUiHelperPartner: AudioUiHelperPartner) {
        val audioController = audioUiHelperPartner.audioController
        val seekToPositionMsg = Message.obtain(null, 114)
        try {
            audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in skipToNextAudio: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in skipToNextAudio: $e"
            )
        }
    }

    /**
     * Sends what 113 with no arguments.
     */
    fun skipToPreviousAudio(audioUiHelperPartner: AudioUiHelperPartner) {
        val audioController = audioUiHelperPartner.audioController
        val seekToPositionMsg = Message.obtain(null, 113)
        try {
            audioController.serviceMessenger!!.send(seekToPositionMsg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in skipToPreviousAudio: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in skipToPreviousAudio: $e"
            )
        }
    }

    /**
     * The request travels as a Serializable under "audioRequest" on both paths: as a message to a
     * bound, running service, or as intent extras when starting the service.
     */
    fun startAudio(activity: AppCompatActivity, audioRequest: AudioRequest, slideInPending: Boolean) {
        val data = Bundle()
        data.putSerializable("audioRequest", audioRequest)

        if ((activity as AudioUiHelperPartner).audioController.bound && AudioPlaybackService.isRunning()) {
            Log.d(
                "logging_audio",
                "init new audio: " + audioRequest.audioId + ", " + audioRequest.title
                        + ", " + audioRequest.url + ", " + audioRequest.publicationId
            )
            // Sends what 118 with the request bundle to the running service instead of restarting
            // it.
            val initMsg = Message.obtain(null, 118)
            initMsg.data = data
            try {
                (activity as AudioUiHelperPartner).audioController.serviceMessenger!!
                    .send(initMsg)
            } catch (e: RemoteException) {
                Log.e(
                    "logging_audio",
                    "RemoteException in startAudio: $e"
                )
            } catch (e: NullPointerException) {
                Log.e(
                    "logging_audio",
                    "audioServiceMessenger is null in startAudio: $e"
                )
            }
        } else {
            Log.d(
                "logging_audio",
                "start AudioService: " + audioRequest.audioId + ", " + audioRequest.title
                        + ", " + audioRequest.url + ", " + audioRequest.publicationId
            )
            // Builds the start intent with an explicit action and the request extras.
            val startIntent = Intent(activity, AppAudioService::class.java)
            startIntent.action = "audioservice.INTENT_ACTION_START_SERVICE"
            startIntent.putExtras(data)

            // When the service is running but this activity is not bound, the service is stopped
            // before it is started again with the new request.
            if (AudioPlaybackService.isRunning()) {
                Log.d("logging_audio", "erring on unbind and stop before binding")
                unbindAudioService(activity)
                activity.stopService(startIntent)
            }

            // If startForegroundService throws, the error is logged and reported to Crashlytics,
            // and the method returns without setting expanded or binding.
            if (FeatureFlags.isForegroundServiceEnabled()) {
                try {
                    activity.startForegroundService(startIntent)
                } catch (e: Exception) {
                    Log.e(
                        "logging_audio",
                        "Exception when trying to start AudioService in Foreground: $e"
                    )
                    FirebaseCrashlytics.getInstance().recordException(e)
                    return
                }
            } else {
                activity.startService(startIntent)
            }

            // positionFloatingAudioUi reads this flag once, and clears it, to decide whether to
            // slide the icon in.
            activity.audioController.expanded = slideInPending
            bindAudioService(activity)
        }
    }

    /**
     * Does nothing unless the service is running. It sends what 117 with the audioId string in the
     * bundle.
     */
    fun stopSpecificAudio(audioId: String, audioUiHelperPartner: AudioUiHelperPartner) {
        if (!AudioPlaybackService.isRunning()) return
        val msg = Message.obtain(null, 117)
        val data = Bundle()
        data.putString("audioId", audioId)
        msg.data = data
        try {
            audioUiHelperPartner.audioController.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in stopSpecificAudio: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in stopSpecificAudio: $e"
            )
        }
    }

    /**
     * Returns if the view is missing or GONE, so a hidden control is never repositioned.
     */
    fun positionFloatingAudioUi(activity: AppCompatActivity) {
        val audioUiView = activity.findViewById<View?>(R.id.podcast_floating_view)
        if (audioUiView == null || audioUiView.visibility == View.GONE) return

        val screenWidth = ScreenUtils.getScreenWidth(activity)
        val iconSize = activity.resources.getDimension(R.dimen.podcast_floating_icon_size).roundToInt()
        val audioController = (activity as AudioUiHelperPartner).audioController
        // Keeps 1.3 icon widths from the right edge. Example: width 1080 and icon 120 give 1080 -
        // 156 = 924. This value also drives the snap-back, the edge animation and the alpha.
        audioController.restingX = screenWidth - (iconSize * 1.3f).roundToInt()
        audioUiView.x = audioController.restingX.toFloat()

        if (audioController.bottomSheetDialog?.isAdded == true) {
            // While a sheet is attached, the icon is parked 100 px below the screen.
            audioUiView.y = (ScreenUtils.getScreenHeight(activity) + 100).toFloat()
        } else {
            // A pending expand is used once: the flag is cleared, the icon is placed below its
            // rest position and then slides in. Without a pending expand, it is placed at the rest
            // position directly.
            if (audioController.expanded) {
                audioController.expanded = false
                val start = computeFloatingMaxY(activity) + 100
                audioUiView.y = start.toFloat()
                animateFloatingSlideIn(activity)
            } else {
                audioUiView.y = computeFloatingMaxY(activity).toFloat()
            }
        }
    }

    /**
     * Acts only when the service is running and this client is bound. Unregistering comes first
     * because it sends through serviceMessenger, which is cleared right after the unbind.
     */
    fun unbindAudioService(activity: AppCompatActivity) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        if (AudioPlaybackService.isRunning() && audioController.bound) {
            unregisterClientFromService(activity)
            activity.unbindService(
                audioController.serviceConnection!!
            )
            audioController.bound = false
            audioController.serviceMessenger = null
            hideFloatingAudioUi(activity)
            // An attached playlist dialog is told a stop is pending, since it will get no further
            // updates.
            if (audioController.playlistDialog?.isAdded == true) {
                audioController.playlistDialog!!.markPendingStop()
            }
        }
    }

    /**
     * Sends what 107 with the stored reply messenger as replyTo. The reply messenger is cleared
     * even if the send failed.
     */
    fun unregisterClientFromService(audioUiHelperPartner: AudioUiHelperPartner) {
        val audioController = audioUiHelperPartner.audioController
        val msg = Message.obtain(null, 107)
        msg.replyTo = audioController.replyMessenger
        try {
            audioController.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            Log.e(
                "logging_audio",
                "RemoteException in unregisterClientFromService: $e"
            )
        } catch (e: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in unregisterClientFromService: $e"
            )
        }
        audioController.replyMessenger = null
    }

    /**
     * Stores the client data, which may be null. Only a non-null value reaches an attached sheet,
     * together with fresh requests for play state and speed.
     */
    fun showFloatingAudioUi(activity: AppCompatActivity, audioClientData: AudioClientData?) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        audioController.clientData = audioClientData

        if (audioController.bottomSheetDialog != null
            && audioController.bottomSheetDialog!!.isAdded && audioClientData != null
        ) {
            audioController.bottomSheetDialog!!.setAudioClientData(audioClientData)
            requestAudioPlayState(activity)
            requestPlaybackSpeed(activity)
        }

        val audioUiView = activity.findViewById<RelativeLayout?>(R.id.podcast_floating_view)
        if (audioUiView != null) {
            // Resets dragging and alpha, since an earlier swipe or animation may have left them
            // set or faded.
            activity.audioController.dragging = false
            audioUiView.alpha = 1f
            audioUiView.visibility = View.VISIBLE

            val floatingImageView = audioUiView.findViewById<ImageView>(R.id.podcast_floating_icon)
            ImageLoader.loadImage(floatingImageView, R.drawable.podcast_placeholder, activity)
            positionFloatingAudioUi(activity)

            // Attaches a fresh swipe listener, replacing any earlier one.
            attachTouchListener(WeakReference(activity), audioUiView)

            // The onboarding flag is saved before the onboarding is shown, so it appears only for
            // the first floating display.
            if (!AppPreferences.hasSeenPodcastOnboarding()) {
                AppPreferences.setHasSeenPodcastOnboarding(true)
                showOnboardingView(activity, true)
            }
        }
    }

    /**
     * Reloads the floating icon if the view exists, and the sheet icon if a sheet is referenced.
     */
    fun refreshFloatingIcon(activity: AppCompatActivity) {
        val audioUiView = activity.findViewById<RelativeLayout?>(R.id.podcast_floating_view)
        audioUiView?.let {
            val floatingImageView = audioUiView.findViewById<ImageView>(R.id.podcast_floating_icon)
            ImageLoader.loadImage(floatingImageView, R.drawable.podcast_placeholder, activity)
        }
        val audioController = (activity as AudioUiHelperPartner).audioController
        audioController.bottomSheetDialog?.reloadIcon()
    }

    /**
     * Sends the position to the sheet's progress and the full data to the playlist, each only if
     * that dialog is attached. Null data is only logged.
     */
    fun updateCurrentPosition(audioUiHelperPartner: AudioUiHelperPartner, audioPositionData: AudioPositionData?) {
        val audioController = audioUiHelperPartner.audioController
        if (audioPositionData != null) {
            if (audioController.bottomSheetDialog?.isAdded == true) {
                audioController.bottomSheetDialog!!.setProgress(audioPositionData.position)
            }
            if (audioController.playlistDialog?.isAdded == true) {
                audioController.playlistDialog!!.onAudioPositionChanged(audioPositionData)
            }
        } else {
            Log.e(
                "logging_audio",
                "Skipping updateCurrentPosition because audioPositionData is null."
            )
        }
    }

    /**
     * Only the playlist dialog shows download data, and only while it is attached.
     */
    fun updateDownloadData(audioUiHelperPartner: AudioUiHelperPartner, audioDownloadData: AudioDownloadData) {
        val audioController = audioUiHelperPartner.audioController
        if (audioController.playlistDialog?.isAdded == true) {
            audioController.playlistDialog!!.onAudioDownloadChanged(audioDownloadData)
        }
    }

    /**
     * Sends the state to whichever dialogs are referenced, without checking isAdded.
     */
    fun updateIsPreparingState(audioUiHelperPartner: AudioUiHelperPartner, audioIsPreparingState: AudioIsPreparingState?) {
        if (audioIsPreparingState != null) {
            val audioController = audioUiHelperPartner.audioController
            audioController.playlistDialog?.onAudioPreparingStateChanged(audioIsPreparingState)
            audioController.bottomSheetDialog?.setBufferingState(audioIsPreparingState)
        } else {
            Log.e(
                "logging_audio",
                "Skipping updateIsPreparingState because audioIsPreparingState is null."
            )
        }
    }

    /**
     * Both dialogs get the play state first; the floating animation is then updated whether or not
     * any dialog exists.
     */
    fun updateAudioPlayState(activity: AppCompatActivity, audioPlayState: AudioPlayState) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        audioController.bottomSheetDialog?.setAudioPlayState(audioPlayState)
        audioController.playlistDialog?.onAudioPlayStateChanged(audioPlayState)

        val audioUiView = activity.findViewById<RelativeLayout?>(R.id.podcast_floating_view)
        if (audioUiView != null) {
            val animImageView = audioUiView.findViewById<ImageView>(R.id.audio_anim_view)
            // Sets the animation drawable again on each call. On OutOfMemoryError it falls back to
            // a lighter animation, then to a single frame.
            try {
                animImageView.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        activity.resources, R.drawable.audio_animation, activity.theme
                    )
                )
            } catch (e: OutOfMemoryError) {
                try {
                    ButtonTinter.setImageDrawable(
                        animImageView,
                        R.drawable.audio_fallback_animation, MainApplication.getInstance()
                    )
                } catch (e2: OutOfMemoryError) {
                    ButtonTinter.setImageDrawable(
                        animImageView, R.drawable.audiobar_01, MainApplication.getInstance()
                    )
                }
            }

            // Only a state value of 1 starts the animation; every other value stops it.
            if (audioPlayState.state == 1) {
                AnimationUtils.startAnimation(animImageView)
            } else {
                // pause animation
                AnimationUtils.stopAnimation(animImageView)
            }
        }
    }

    /**
     * Replaces any listener already on the view. The swipe listener gets a weak reference to the
     * activity.
     */
    private fun attachTouchListener(activity: WeakReference<AppCompatActivity>, audioUiView: View) {
        audioUiView.setOnTouchListener(SwipeTouchListener(activity, audioUiView))
    }

    /**
     * The speed is passed through as is, null included, to a referenced sheet.
     */
    fun updatePlaybackSpeedUi(audioUiHelperPartner: AudioUiHelperPartner, playSpeed: PlaySpeed?) {
        audioUiHelperPartner.audioController.bottomSheetDialog?.setPlaySpeed(playSpeed)
    }

    /**
     * The caller must ensure the activity is still alive, because get()!! throws if it has been
     * collected.
     */
    internal fun animateFloatingToBottom(weakReference: WeakReference<AppCompatActivity>) {
        val activity = weakReference.get()!!
        val audioController = (activity as AudioUiHelperPartner).audioController
        val floatingView = activity.findViewById<RelativeLayout>(R.id.podcast_floating_view)
        // Animates y from the current position to 100 px below the screen over 200 ms. The
        // animator is stored so that cancelAnimations can stop it.
        audioController.collapseAnimator = ValueAnimator.ofPropertyValuesHolder(
            PropertyValuesHolder.ofInt(
                "y",
                floatingView.y.toInt(),
                ScreenUtils.getScreenHeight(activity) + 100
            )
        )
        audioController.collapseAnimator!!.setInterpolator(AccelerateInterpolator())
        audioController.collapseAnimator!!.addUpdateListener { animation ->
            val y = animation.getAnimatedValue("y") as Int
            floatingView.y = y.toFloat()
        }
        audioController.collapseAnimator!!.addListener(ResetAnimatorListener(weakReference))
        // dragging stays true while the animator runs. The reset listener gets the weak reference.
        audioController.dragging = true
        audioController.collapseAnimator!!.duration = 200L
        audioController.collapseAnimator!!.start()
    }

    /**
     * Refreshes the playlist adapter only while that dialog is attached.
     */
    fun refreshPlaylist(audioUiHelperPartner: AudioUiHelperPartner) {
        val audioController = audioUiHelperPartner.audioController
        if (audioController.playlistDialog?.isAdded == true) {
            audioController.playlistDialog!!.refreshAdapter()
        }
    }

    /**
     * Returns ERROR if no tracker exists. The tracker is recycled and nulled after one reading, so
     * a second call returns ERROR until resetVelocityTracker runs again.
     */
    internal fun computeSwipeDirection(activity: AudioUiHelperPartner): SwipeDirection {
        val audioController = activity.audioController
        audioController.velocityTracker ?: return SwipeDirection.ERROR
        // Passing 1000 makes computeCurrentVelocity report pixels per second.
        val pixelsPerSecond = 1000
        audioController.velocityTracker!!.computeCurrentVelocity(pixelsPerSecond)
        val velocityX = audioController.velocityTracker!!.xVelocity
        audioController.velocityTracker!!.recycle()
        audioController.velocityTracker = null

        // Any horizontal speed above 200 px/s in either direction counts. Example: -350 gives
        // TRUE, and 150 gives FALSE.
        return if (velocityX.absoluteValue > 200.0f) SwipeDirection.TRUE else SwipeDirection.FALSE
    }

    /**
     * Needs a live activity, like animateFloatingToBottom. A dismiss sends the icon to x = -1000;
     * otherwise it goes to restingX + 1000, for example 924 + 1000 = 1924.
     */
    internal fun animateFloatingToEdge(weakReference: WeakReference<AppCompatActivity>, dismiss: Boolean) {
        val activity = weakReference.get()!!
        val audioController = (activity as AudioUiHelperPartner).audioController
        val floatingView = activity.findViewById<RelativeLayout>(R.id.podcast_floating_view)

        val endX = if (dismiss) {
            -1000
        } else {
            audioController.restingX + 1000
        }

        audioController.fadeAnimator = ValueAnimator.ofPropertyValuesHolder(
            PropertyValuesHolder.ofInt(
                "x", floatingView.x.toInt(), endX
            )
        )

        audioController.fadeAnimator!!.setInterpolator(AccelerateInterpolator())
        // Alpha follows computeSwipeAlpha on each frame, measured against the resting x.
        audioController.fadeAnimator!!.addUpdateListener { animation ->
            val x = animation.getAnimatedValue("x") as Int
            floatingView.x = x.toFloat()
            floatingView.alpha = computeSwipeAlpha(audioController.restingX.toFloat(), x.toFloat())
        }
        // The hide listener gets the view, the controller and the weak reference. The 150 ms run
        // sets dragging true while it lasts.
        audioController.fadeAnimator!!.addListener(HideLayoutAnimatorListener(floatingView, audioController, weakReference))
        audioController.dragging = true
        audioController.fadeAnimator!!.duration = 150L
        audioController.fadeAnimator!!.start()
    }

    /**
     * Returns if the view is not visible. The view must exist in the layout, because findViewById
     * is read as non-null.
     */
    private fun animateFloatingSlideIn(activity: AppCompatActivity) {
        val audioUiView = activity.findViewById<RelativeLayout>(R.id.podcast_floating_view)
        if (audioUiView.visibility != View.VISIBLE) return

        // Moves from 100 px below the screen to the rest y. The overshoot carries it slightly past
        // the target before it settles.
        val propHolder = PropertyValuesHolder.ofInt(
            "y",
            ScreenUtils.getScreenHeight(activity) + 100,
            computeFloatingMaxY(activity)
        )
        val audioController = (activity as AudioUiHelperPartner).audioController
        audioController.slideAnimator = ValueAnimator.ofPropertyValuesHolder(propHolder)
        audioController.slideAnimator?.setInterpolator(OvershootInterpolator())

        // This weak reference wraps the controller, not the activity.
        val activityWeakReference = WeakReference(audioController)
        audioController.slideAnimator?.addListener(ClearFlagsAnimatorListener(activityWeakReference))
        audioController.slideAnimator?.addUpdateListener { animation ->
            val y = animation.getAnimatedValue("y") as Int
            audioUiView.y = y.toFloat()
        }
        // dragging is true for the 300 ms slide. The animator is stored so that cancelAnimations
        // can stop it.
        audioController.dragging = true
        audioController.slideAnimator?.duration = 300L
        audioController.slideAnimator?.start()
    }

    /**
     * Creates the connection once and reuses it, so unbindService later gets the same object. The
     * activity must implement ServiceMessengerPartner.
     */
    private fun bindAudioService(activity: AppCompatActivity) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        if (audioController.serviceConnection == null) {
            audioController.serviceConnection =
                AudioServiceConnection(activity as ServiceMessengerPartner)
        }

        val intent = Intent(activity, AppAudioService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not already running.
        activity.bindService(
            intent, audioController.serviceConnection!!, Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Does nothing unless the service is running. With no visible floating view and no attached
     * sheet, it unbinds first; in every running case it then binds.
     */
    fun bindToRunningAudioService(activity: AppCompatActivity) {
        if (AudioPlaybackService.isRunning()) {
            val audioUiView = activity.findViewById<RelativeLayout?>(R.id.podcast_floating_view)
            val audioController = (activity as AudioUiHelperPartner).audioController
            if ((audioUiView == null || audioUiView.visibility != View.VISIBLE)
                && audioController.bottomSheetDialog?.isAdded != true
            ) {
                unbindAudioService(activity)
            }

            Log.d("logging_audio", "bindToRunningAudioService")
            bindAudioService(activity)
        }
    }

    /**
     * Snaps x back to restingX over 250 ms with overshoot. This animator is not stored, so
     * cancelAnimations does not stop it.
     */
    internal fun animateFloatingXToSaved(activity: AppCompatActivity) {
        val audioUiView = activity.findViewById<RelativeLayout>(R.id.podcast_floating_view)
        val anim = ValueAnimator.ofPropertyValuesHolder(
            PropertyValuesHolder.ofInt(
                "x",
                audioUiView.x.toInt(),
                (activity as AudioUiHelperPartner).audioController.restingX
            )
        )
        anim.setInterpolator(OvershootInterpolator())
        anim.addUpdateListener { animation ->
            val x = animation.getAnimatedValue("x") as Int
            audioUiView.x = x.toFloat()
        }
        anim.duration = 250L
        anim.start()
    }

    /**
     * Cancels and clears the three stored animators. ValueAnimator.cancel calls the listeners'
     * cancel and end callbacks, so their end-of-animation logic still runs.
     */
    fun cancelAnimations(audioUiHelperPartner: AudioUiHelperPartner) {
        val audioController = audioUiHelperPartner.audioController
        audioController.fadeAnimator?.cancel()
        audioController.fadeAnimator = null

        audioController.collapseAnimator?.cancel()
        audioController.collapseAnimator = null

        audioController.slideAnimator?.cancel()
        audioController.slideAnimator = null
    }

    /**
     * Timer.cancel drops any task still scheduled. Nulling the field lets startAutoHideTimer
     * create a new timer.
     */
    fun cancelAutoHideTimer(activity: AppCompatActivity) {
        val audioController = (activity as AudioUiHelperPartner).audioController
        audioController.sleepTimer?.cancel()
        audioController.sleepTimer = null
    }

    /**
     * ERROR means no velocity tracker existed; TRUE means the horizontal speed was above 200 px/s.
     */
    internal enum class SwipeDirection {
        TRUE, FALSE, ERROR
    }
}
