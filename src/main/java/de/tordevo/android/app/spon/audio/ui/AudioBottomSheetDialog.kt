/*
 * Shows a bottom-sheet dialog with audio player controls: seek bar with chapter markers, time
 * labels, chapter title, play/pause/loading, rewind/forward, previous/next, playlist and
 * play-speed buttons. onCreateView builds and wires the views only when the instance was created
 * with a partner and client data, then sets viewReady. Button clicks and finished seeks go out to
 * the partner through a weak reference. Playback state comes back in through the public setters,
 * which do nothing until viewReady is set. If the view never became ready, onResume dismisses the
 * dialog.
 */
package de.tordevo.android.app.spon.audio.ui

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.callbacks.AudioDialogPartner
import app.playlist.AudioClientData
import app.playlist.AudioPlayState
import app.playlist.ChapterLookup
import app.playlist.AudioIsPreparingState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.MarkerSeekBar
import app.audio2.PlaySpeedIcons
import java.lang.ref.WeakReference
import app.audio.ImageLoader
import app.audio.PlaySpeed
import app.util2.BitmapTinter
import app.util2.ButtonTinter
import app.util2.FeatureFlags
import app.util2.SessionInfo
import app.util2.StringUtils
import app.util.DialogSizer
import app.util.TouchAreaUtils

class AudioBottomSheetDialog : BottomSheetDialogFragment {
    private var rootView: View? = null
    /**
     * Set only at the end of onCreateView's setup branch. While it is false, every public setter
     * and reloadIcon return early, and onResume dismisses the dialog.
     */
    private var viewReady = false
    private var currentTimeView: TextView? = null
    private var remainingTimeView: TextView? = null
    private var chapterTitleView: TextView? = null
    private var seekBar: MarkerSeekBar? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch. While it is true, setProgress
     * ignores the player's position so the thumb does not jump back during a drag.
     */
    private var seeking = false
    private var loadingAnimator: ObjectAnimator? = null

    private var audioPlayState: AudioPlayState? = null
    private var bufferingState: AudioIsPreparingState? = null
    private var currentChapterTitle: String? = null

    private var playSpeed: PlaySpeed = PlaySpeed.DEFAULT
    /**
     * Held weakly so the dialog does not keep the partner alive. Click handlers resolve it at
     * click time, not at bind time.
     */
    private var partnerRef: WeakReference<AudioDialogPartner>? = null
    private var audioClientData: AudioClientData? = null

    /**
     * Leaves partnerRef and audioClientData null, so onCreateView skips all setup, viewReady stays
     * false and onResume dismisses the dialog.
     */
    constructor() {}

    constructor(audioDialogPartner: AudioDialogPartner, audioClientData: AudioClientData?) : this() {
        partnerRef = WeakReference(audioDialogPartner)
        this.audioClientData = audioClientData
    }

    /**
     * Any running rotation is cancelled first. The animator is created once, bound to the first
     * loadingCircle passed in, and reused after that. It turns the view 0 to 360 degrees every
     * 1500 ms at constant speed, repeating forever.
     */
    private fun startLoadingAnimation(loadingCircle: View) {
        stopLoadingAnimation()
        if (loadingAnimator == null) {
            loadingAnimator = ObjectAnimator.ofFloat(loadingCircle, "rotation", 0f, 360f)
            loadingAnimator!!.duration = 1500
            loadingAnimator!!.repeatCount = ObjectAnimator.INFINITE
            loadingAnimator!!.interpolator = LinearInterpolator()
        }
        loadingAnimator!!.start()
    }

    private fun stopLoadingAnimation() {
        loadingAnimator?.cancel()
    }

    private fun unbindPartner() {
        // Despite the name, this tells the partner the dialog is shown. onStart calls it, so it
        // runs on every start of the fragment, not only the first.
        partnerRef?.get()?.onAudioDialogShown()
    }

    /**
     * The marker bitmap is decoded and tinted only once: when markers exist and the seek bar has
     * no bitmap yet. The marker positions are passed on every call, even when the list is null or
     * empty.
     */
    private fun updateMarkers() {
        val markerPositions = audioClientData!!.chapterMarkers
        if (!markerPositions.isNullOrEmpty() && !seekBar!!.hasMarkerBitmap()) {
            val markerBitmap = BitmapFactory.decodeResource(resources, R.drawable.audio_seekbar_marker)
            val tintedBitmap = BitmapTinter.tintBitmap(markerBitmap, rootView!!, R.attr.colorPodcastBackground)
            seekBar!!.setMarkerBitmap(tintedBitmap)
        }
        seekBar!!.setMarkerPositionsSeconds(audioClientData!!.chapterMarkers)
    }

    private fun setSkipButtonsVisible(visible: Boolean) {
        val v = rootView!!
        val prevButton = v.findViewById<ImageButton>(R.id.playlist_previous_button)
        val nextButton = v.findViewById<ImageButton>(R.id.playlist_next_button)
        prevButton.visibility = if (visible) View.VISIBLE else View.GONE
        nextButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun bindPlaylistButton() {
        val playlistButton = rootView!!.findViewById<ImageButton>(R.id.playlist_button)
        playlistButton.visibility = View.VISIBLE
        playlistButton.setOnClickListener { partnerRef!!.get()!!.onPlaylistClicked() }
    }

    private fun bindSkipButtons() {
        rootView!!.findViewById<ImageButton>(R.id.playlist_previous_button).setOnClickListener {
            partnerRef!!.get()!!.onPreviousClicked()
        }
        rootView!!.findViewById<ImageButton>(R.id.playlist_next_button).setOnClickListener {
            partnerRef!!.get()!!.onNextClicked()
        }
    }

    /**
     * The early return happens exactly when the looked-up title equals the current one, both null
     * included. Example: current title "A" and a lookup result of null passes the check, so the
     * view is set to null text.
     */
    private fun updateChapterTitle(seconds: Int) {
        val chapterTitles = audioClientData!!.chapterTitles
        val markers = audioClientData!!.chapterMarkers
        val chapterTitle = ChapterLookup.findChapterTitle(chapterTitles, markers, seconds)
        // Only touch the view when the chapter title actually changes
        if ((chapterTitle == null || chapterTitle == currentChapterTitle) &&
            (currentChapterTitle == null || currentChapterTitle == chapterTitle)) {
            return
        }
        currentChapterTitle = chapterTitle
        chapterTitleView!!.text = chapterTitle
    }

    /**
     * Loading takes priority over play and pause. Example: before any play state has arrived, the
     * spinner shows and both buttons are hidden, whatever the buffering state is. After that,
     * playingState 1 shows pause, and any other value shows play.
     */
    private fun updateLoadingState() {
        val showablePause = audioPlayState != null && audioPlayState!!.playingState == 1
        // Loading is shown until a play state is known, or while buffering
        val showableLoading = audioPlayState == null || bufferingState?.isPreparing == true
        val v = rootView!!
        val loadingLayout = v.findViewById<View>(R.id.audio_loading_layout)
        val loadingCircle = v.findViewById<ImageButton>(R.id.audio_loading_circle)
        if (showableLoading) {
            loadingLayout.visibility = View.VISIBLE
            startLoadingAnimation(loadingCircle)
            playButton!!.visibility = View.GONE
            pauseButton!!.visibility = View.GONE
        } else {
            if (showablePause) {
                pauseButton!!.visibility = View.VISIBLE
                playButton!!.visibility = View.GONE
            } else {
                pauseButton!!.visibility = View.GONE
                playButton!!.visibility = View.VISIBLE
            }
            loadingLayout.visibility = View.GONE
            stopLoadingAnimation()
        }
    }

    private fun updatePlaySpeed() {
        val playSpeedIconResource = PlaySpeedIcons.iconForSpeed(playSpeed)
        ButtonTinter.setViewImageDrawable(
            rootView!!, R.id.podcast_play_speed_button, playSpeedIconResource,
            MainApplication.getInstance()
        )
    }

    /**
     * Worked example: max 600 and seconds 650 gives max(0, -50) = 0, so the label is "-" followed
     * by the formatted zero. The label never shows a negative remainder.
     */
    private fun updateRemainingTimeText(seconds: Int) {
        val remainingSeconds = 0.coerceAtLeast(seekBar!!.max - seconds)
        remainingTimeView!!.text = "-" + SessionInfo.formatTime(remainingSeconds)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.podcast_bottom_sheet, container)
        // Without a partner or client data, the inflated layout is returned unwired and viewReady
        // stays false.
        if (partnerRef != null && audioClientData != null && rootView != null) {
            val context = context
            val ivIcon = rootView!!.findViewById<ImageView>(R.id.podcast_icon)
            ImageLoader.loadIcon(ivIcon, R.drawable.podcast_placeholder, context)
            val podcastKicker = rootView!!.findViewById<TextView>(R.id.podcast_kicker)
            podcastKicker.text = audioClientData!!.kicker
            val podcastHeadline = rootView!!.findViewById<TextView>(R.id.podcast_headline)
            podcastHeadline.text = audioClientData!!.headline
            bindPlaylistButton()
            val closeButton = rootView!!.findViewById<ImageButton>(R.id.close_button)
            if (closeButton != null) {
                // The close button's touch area is enlarged through TouchAreaUtils. A click
                // notifies the partner, stops the spinner and dismisses the dialog.
                TouchAreaUtils.increaseTouchArea(closeButton, 200, true, true)
                closeButton.setOnClickListener {
                    partnerRef?.get()?.onAudioDialogClosed()
                    stopLoadingAnimation()
                    dismiss()
                }
            }
            seekBar = rootView!!.findViewById<MarkerSeekBar>(R.id.podcast_seekbar)
            // Progress units are whole seconds, and the maximum is the clip duration.
            seekBar!!.max = audioClientData!!.durationSeconds
            updateMarkers()
            seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Labels shown while the bar moves are capped one second below the end.
                    // Example: max 600 and progress 600 shows time 599 and remaining 1.
                    val clampedProgress = progress.coerceAtMost(seekBar.max - 1)
                    currentTimeView!!.text = SessionInfo.formatTime(clampedProgress)
                    updateRemainingTimeText(clampedProgress)
                    updateChapterTitle(clampedProgress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                }

                // The seek goes to the partner only when the finger is lifted, using the final
                // progress. During the drag, only the labels change.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    partnerRef!!.get()?.onSeekTo(seekBar.progress)
                    seeking = false
                }
            })
            currentTimeView = rootView!!.findViewById<TextView>(R.id.podcast_current_time)
            remainingTimeView = rootView!!.findViewById<TextView>(R.id.podcast_remaining_time)
            chapterTitleView = rootView!!.findViewById<TextView>(R.id.podcast_chapter_title)

            // Sets the labels for the start position: remaining time shows the full duration, and
            // the chapter title is the one for second 0.
            updateRemainingTimeText(0)
            updateChapterTitle(0)

            playButton = rootView!!.findViewById<ImageButton>(R.id.podcast_play_button)
            playButton!!.setOnClickListener { partnerRef!!.get()?.onPlayClicked() }

            pauseButton = rootView!!.findViewById<ImageButton>(R.id.podcast_pause_button)
            pauseButton!!.setOnClickListener { partnerRef!!.get()?.onPauseClicked() }

            rootView!!.findViewById<ImageButton>(R.id.podcast_rewind_button).setOnClickListener {
                partnerRef!!.get()?.onRewindClicked()
            }

            rootView!!.findViewById<ImageButton>(R.id.podcast_forward_button).setOnClickListener {
                partnerRef!!.get()?.onForwardClicked()
            }

            bindSkipButtons()

            // The speed button shows only when FeatureFlags.isApi23OrLater is true. A click asks
            // the partner for playSpeed.next(). The stored speed and icon change only when the
            // partner calls setPlaySpeed back.
            if (FeatureFlags.isApi23OrLater()) {
                val playSpeedButton = rootView!!.findViewById<ImageButton>(R.id.podcast_play_speed_button)
                playSpeedButton.visibility = View.VISIBLE
                playSpeedButton.setOnClickListener {
                    partnerRef!!.get()?.onPlaySpeedChange(playSpeed.next())
                }
            }

            viewReady = true
        }
        return rootView
    }

    /**
     * Stores the state and refreshes the play, pause and loading visibility. Previous and next are
     * shown only when audioId is non-empty.
     */
    fun setAudioPlayState(audioPlayState: AudioPlayState) {
        if (!viewReady) {
            return
        }
        this.audioPlayState = audioPlayState
        updateLoadingState()
        val hasPlaylist = !StringUtils.isNullOrEmpty(audioPlayState.audioId)
        setSkipButtonsVisible(hasPlaylist)
    }

    /**
     * A null speed is ignored, and the last speed and icon stay.
     */
    fun setPlaySpeed(playSpeed: PlaySpeed?) {
        if (!viewReady || playSpeed == null) {
            return
        }
        this.playSpeed = playSpeed
        updatePlaySpeed()
    }

    override fun onStart() {
        super.onStart()
        DialogSizer.resizeTabletDialog(this)
        unbindPartner()
    }

    override fun onResume() {
        super.onResume()
        // Uses dismissAllowingStateLoss, so it also works when state may already be saved.
        if (!viewReady) {
            dismissAllowingStateLoss()
            return
        } else {
            // The behavior is looked up on the parent of the inflated view and forced to expanded
            // on every resume.
            val rootView = rootView!!.parent as View
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(rootView)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * A different duration resets the bar and labels to 0. The same duration keeps the progress,
     * but the chapter title is still recomputed for second 0.
     */
    fun setAudioClientData(audioClientData: AudioClientData) {
        if (!viewReady) {
            return
        }
        this.audioClientData = audioClientData
        rootView!!.findViewById<TextView>(R.id.podcast_kicker).text = audioClientData.kicker
        rootView!!.findViewById<TextView>(R.id.podcast_headline).text = audioClientData.headline
        if (seekBar!!.max != audioClientData.durationSeconds) {
            seekBar!!.max = audioClientData.durationSeconds
            setProgress(0)
        }
        updateMarkers()
        updateChapterTitle(0)
    }

    /**
     * A cancel, such as back or a tap outside, notifies the partner the same way the close button
     * does.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (partnerRef != null) {
            partnerRef!!.get()?.onAudioDialogClosed()
            stopLoadingAnimation()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        DialogSizer.resizeTabletDialog(this)
    }

    /**
     * Runs the same icon load as onCreateView against the existing icon view.
     */
    fun reloadIcon() {
        if (!viewReady) {
            return
        }
        val context = context
        val ivIcon = rootView!!.findViewById<ImageView>(R.id.podcast_icon)
        ImageLoader.loadIcon(ivIcon, R.drawable.podcast_placeholder, context)
    }

    override fun getTheme(): Int {
        return R.style.AudioBottomSheetDialog
    }

    fun setProgress(seconds: Int) {
        if (!viewReady) {
            return
        }
        if (!seeking) {
            // The bar is capped at max, but the labels use the uncapped seconds. Example: max 600
            // and seconds 620 puts the bar at 600, the time at 620 and the remaining time at 0.
            val clampedProgress = seconds.coerceAtMost(seekBar!!.max)
            seekBar!!.progress = clampedProgress
            currentTimeView!!.text = SessionInfo.formatTime(seconds)
            updateRemainingTimeText(seconds)
            updateChapterTitle(seconds)
        }
    }

    /**
     * Null counts as not preparing. Loading then shows only if no play state has arrived yet.
     */
    fun setBufferingState(downloadResult: AudioIsPreparingState?) {
        if (!viewReady) {
            return
        }
        this.bufferingState = downloadResult
        updateLoadingState()
    }
}
