/*
 * Shows the audio playlist in a bottom sheet with a RecyclerView. The user can drag items to
 * reorder them and swipe to delete or download them, and play, pause, start and stop requests go
 * to a partner held through a weak reference. Loading, saving, removing and notifying run as
 * coroutine blocks on a Main-dispatcher scope, which is cancelled when the view is destroyed.
 * Player and download events change adapter items in place and then call refreshAdapter, which
 * first ends any running swipe with a synthetic touch-up. The list is only built when a partner
 * was passed to the secondary constructor, and without one onResume dismisses the sheet.
 */
package de.tordevo.android.app.spon.audio.ui

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.android.elffreunde.R
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import app.audio.AudioRequest
import app.audio.download.AudioDownloadData
import app.playlist.AudioIsPreparingState
import app.playlist.AudioPlayState
import app.playlist.AudioPlaylistItem
import app.playlist.AudioPositionData
import app.util.DialogSizer
import app.util.ScreenUtils
import app.util.ToastHelper
import app.audio2.PlaylistAdapter
import playlistview.PlaylistListener
import app.audio2.DurationFormatter
import app.audio2.ActionCallbacks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.callbacks.AudioPlaylistPartner
import java.lang.ref.WeakReference

/**
 * Passes itself to PlaylistAdapter as the PlaylistListener, so row actions come back here and are
 * forwarded to the partner.
 */
class AudioPlaylistBottomSheetDialog() : BottomSheetDialogFragment(), PlaylistListener {
    /**
     * Set only after onCreateView found a partner and built the list. A fragment created through
     * the no-arg constructor has no partner, keeps this false and is dismissed in onResume.
     */
    private var viewCreated = false
    /**
     * A weak reference does not keep the partner from being collected, so every use goes through
     * get() and is skipped once it is cleared.
     */
    internal var partnerRef: WeakReference<AudioPlaylistPartner>? = null
    /**
     * Set by markPendingStop and used once in onStop, so a stop request reaches the partner at
     * most once per mark.
     */
    private var pendingStop = false
    internal lateinit var adapter: PlaylistAdapter
    /**
     * Cancelled in onDestroyView, so blocks launched after that point never start.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    constructor(audioPlaylistDialogPartner: AudioPlaylistPartner) : this() {
        partnerRef = WeakReference(audioPlaylistDialogPartner)
    }

    /**
     * Makes the expand-to-full-height step in onResume run only on the first resume.
     */
    private var sheetExpanded = false

    private lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * This drawable and the three after it are created on the first onChildDraw and reused for
     * every later frame.
     */
    private lateinit var swipeBackgroundDelete: ColorDrawable
    private lateinit var swipeIconDelete: Drawable
    private lateinit var swipeBackgroundDownload: ColorDrawable
    private lateinit var swipeIconDownload: Drawable
    /**
     * Tracks whether the finger is still on a swiping row, so refreshAdapter knows it must end
     * that swipe before rebinding.
     */
    private var swipeActive = false
    /**
     * Set by refreshAdapter when it ends a swipe itself, so onSwiped ignores that swipe. It is
     * cleared again when the user starts swiping actively.
     */
    private var touchSuppressed = false

    /**
     * The adapter starts with an empty list, and its contents arrive later through loadPlaylist.
     */
    private fun setupRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_playlist)
        val items = mutableListOf<AudioPlaylistItem>()
        val ctx = context!!
        adapter = PlaylistAdapter(ctx, this, items)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The drag directions given here are 0, but getMovementFlags below decides the real drag
        // and swipe flags for each row.
        val callback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            // Rows at an edge position can be neither dragged nor swiped.
            private fun dragFlags(position: Int) =
                if (adapter.isEdgePosition(position)) 0 else ItemTouchHelper.UP or ItemTouchHelper.DOWN

            private fun swipeFlags(position: Int): Int = when {
                adapter.isEdgePosition(position) -> 0
                // A row that is downloading can only be swiped towards start (delete), so a second
                // download cannot be started from it.
                adapter.isDownloading(position) -> ItemTouchHelper.START
                else                          -> ItemTouchHelper.START or ItemTouchHelper.END
            }

            override fun getMovementFlags(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder): Int {
                val pos = holder.adapterPosition
                return makeMovementFlags(dragFlags(pos), swipeFlags(pos))
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
            ): Boolean {
                // Called for each step a dragged row passes. Returning true tells ItemTouchHelper
                // the move was accepted. Positions are only saved once the drag goes idle.
                adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        (viewHolder as? ActionCallbacks)?.onFirstAction()
                    }
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        // Saves the whole order once, when the drag ends. Clearing the flag stops
                        // a later idle state from saving again.
                        if (adapter.reordered) {
                            updatePlaylistPositions()
                            adapter.reordered = false
                        }
                    }
                }
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The swipe was ended by the synthetic touch-up from refreshAdapter, so no delete
                // or download is triggered.
                if (touchSuppressed) return
                when (direction) {
                    ItemTouchHelper.START -> adapter.showDeleteDialog(viewHolder.adapterPosition)
                    // Shows a toast and starts PlaylistItemRemover for the row's id. If getAudioId
                    // returns null, nothing happens.
                    ItemTouchHelper.END   -> adapter.getAudioId(viewHolder.adapterPosition)?.let { id ->
                        ToastHelper.showShortToast(
                            context,
                            R.string.audio_playlist_single_download_toast)
                        scope.launch(block = PlaylistItemRemover(id))
                    }
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                (viewHolder as? ActionCallbacks)?.onSecondAction()
                super.clearView(recyclerView, viewHolder)
            }

            override fun onChildDraw(
                canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                // Only swipe frames update the swipe flags. A new active frame means the user is
                // swiping again, so suppression is lifted.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    swipeActive = isCurrentlyActive
                    if (isCurrentlyActive) touchSuppressed = false
                }

                // Colours come from the theme attribute through the RecyclerView, so they follow
                // the current theme.
                if (!::swipeBackgroundDelete.isInitialized) {
                    val dBg = MaterialColors.getColor(
                        /* view = */ recyclerView,
                        /* attributeColor = */ R.attr.colorInvariantSwipeDeleteBackground
                    )
                    swipeBackgroundDelete = ColorDrawable(dBg)
                }
                if (!::swipeIconDelete.isInitialized) {
                    swipeIconDelete = ContextCompat.getDrawable(
                        context!!,
                        R.drawable.icon_delete
                    )!!
                }
                if (!::swipeBackgroundDownload.isInitialized) {
                    val dBg = MaterialColors.getColor(
                        /* view = */ recyclerView,
                        /* attributeColor = */ R.attr.colorInvariantSwipeDownloadBackground
                    )
                    swipeBackgroundDownload = ColorDrawable(dBg)
                }
                if (!::swipeIconDownload.isInitialized) {
                    swipeIconDownload = ContextCompat.getDrawable(
                        context!!,
                        R.drawable.icon_download_less_margin
                    )!!
                }

                val itemView = viewHolder.itemView
                // A 30dp margin in pixels, between the icon and the edge it is revealed from.
                val margin = ScreenUtils.dpToPx(30f, context!!)

                // A positive dX means a swipe towards the right, which shows the download
                // background and icon. Zero or negative shows delete. For example, a 200px row and
                // a 48px icon give a vertical margin of (200-48)/2 = 76, which centres the icon.
                val (bg, icon) = if (dX > 0) {

                    val iconMarginVertical = (itemView.height - swipeIconDownload.intrinsicHeight) / 2
                    swipeBackgroundDownload.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                    swipeIconDownload.setBounds(itemView.left + margin,itemView.top + iconMarginVertical,
                        itemView.left + margin + swipeIconDownload.intrinsicWidth,itemView.bottom - iconMarginVertical)
                    swipeBackgroundDownload to swipeIconDownload
                } else {
                    val iconMarginVertical = (itemView.height - swipeIconDelete.intrinsicHeight) / 2
                    // The delete background spans from the right edge moved by dX up to the right
                    // edge. For example, right = 1080 and dX = -300 give a strip from 780 to 1080.
                    swipeBackgroundDelete.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                    swipeIconDelete.setBounds(
                        itemView.right - margin - swipeIconDelete.intrinsicWidth,
                        itemView.top + iconMarginVertical,
                        itemView.right - margin,
                        itemView.bottom - iconMarginVertical
                    )
                    swipeBackgroundDelete to swipeIconDelete
                }

                bg.draw(canvas)
                canvas.save()

                // Clipping to the revealed strip keeps the icon hidden until the swipe uncovers
                // it, so it appears gradually.
                if (dX > 0) {
                    canvas.clipRect(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                } else {
                    canvas.clipRect(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                }

                icon.draw(canvas)
                canvas.restore()

                // Drawn last, so the translated row lies on top of the background.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun notifyPendingStop() {
        if (pendingStop) {
            // Cleared before the call, so the stop is requested only once for each mark.
            pendingStop = false
            partnerRef?.get()?.requestStop()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshAdapter() {
        // A rebind during an active swipe would leave the touch helper tracking a stale row, so
        // the swipe is ended first.
        if (swipeActive) {
            touchSuppressed = true            // end the running swipe with a synthetic touch-up event
            // An ACTION_UP event with fixed coordinates, sent to the fragment's root view.
            val cancel = MotionEvent.obtain(
                System.currentTimeMillis(), System.currentTimeMillis(),
                MotionEvent.ACTION_UP, 16_842_924f, 16_842_924f, 0
            )
            try {
                // requireView throws once the view is gone. The error is logged and the adapter is
                // still notified.
                requireView().dispatchTouchEvent(cancel)
            } catch (e: Exception) {
                Log.e("logging_audio", "Exception when requiring view and dispatching " +
                        "manual touch event: $e")
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun updatePlaylistPositions() {
        // Maps each id to its current index, for example [a, b, c] becomes a→0, b→1, c→2. If an id
        // appears twice, associate keeps its last index.
        val ordersById = adapter.items.withIndex().associate { (idx, item) -> item.id to idx }
        scope.launch(block = PlaylistOrderSaver(ordersById))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.audio_playlist_bottom_sheet, container)

        // Check for possible PlaylistDialogPartner reference
        if (partnerRef != null) {

            // Add default close behaviour
            view.findViewById<LinearLayout>(R.id.playlist_close_button_layout).setOnClickListener {
                dismiss()
            }
            // The list and its touch handling are only set up when a partner exists.
            setupRecyclerView(view)
            viewCreated = true
        }
        return view
    }

    override fun onDestroyView() {
        // The adapter is uninitialized when no partner was given, so it is checked first.
        if (::adapter.isInitialized) adapter.releaseAnimations()
        // Cancels pending load, save, remove and notify blocks.
        scope.cancel()
        super.onDestroyView()
    }

    override fun onPartnerStart() {
        partnerRef?.get()?.start()
    }

    fun resetPlaybackState(refreshAdapter: Boolean = true) {
        for (audio in adapter.items) {
            // -1 is the same value onAudioPlayStateChanged gives every item that is not playing.
            audio.progressPercent = -1
        }
        if (refreshAdapter) {
            refreshAdapter()
        }
    }

    override fun onPartnerPause() {
        partnerRef?.get()?.pause()
    }

    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    override fun onPlayAudioRequested(playlistAudio: AudioPlaylistItem) {
        val audioDialogData = AudioRequest().apply {
            id = playlistAudio.id
            title = playlistAudio.title
            url = playlistAudio.url
            subtitle = playlistAudio.subtitle
            filePath = playlistAudio.filePath
            // The request counts as downloaded only when the download state is FINISHED.
            downloaded = playlistAudio.downloadState == DownloadState.FINISHED
            chapters = playlistAudio.chapters
            bookmarks = playlistAudio.bookmarks
        }
        partnerRef?.get()?.requestPlay(audioDialogData)
    }

    override fun onStop() {
        super.onStop()
        // A stop marked while the sheet was shown goes to the partner once the fragment stops.
        notifyPendingStop()
    }

    override fun onAudioIdSelected(audioId: String) {
        scope.launch(block = PlaylistNotifier(audioId, this))
    }

    fun onAudioPositionChanged(audioPositionData: AudioPositionData) {
        // Updates for ids not in the list are ignored.
        val item = adapter.items.firstOrNull { it.id == audioPositionData.audioId } ?: return
        // The displayed item position only changes when the minute value shown changes, or when
        // the remaining time crosses the threshold. Every other update is dropped, so later
        // comparisons use the last shown position.
        val significant = DurationFormatter.INSTANCE.differsInMinutes(
            item.duration, item.position, audioPositionData.position
        )
        val oldRem  = DurationFormatter.INSTANCE.secondsRemaining(item.duration, item.position)
        val newRem  = DurationFormatter.INSTANCE.secondsRemaining(item.duration, audioPositionData.position)
        // Compared with secondsRemaining results. For example, oldRem 65 and newRem 58 cross it,
        // and a refresh follows even within the same minute.
        val threshold = 60

        val crossesThreshold =
            (newRem < threshold && oldRem >= threshold) || (newRem >= threshold && oldRem < threshold)

        if (significant || crossesThreshold) {
            item.position = audioPositionData.position
            refreshAdapter()
        }
    }

    fun onAudioDownloadChanged(audioDownloadData: AudioDownloadData) {
        // With an unknown id no item changes, but the adapter is still refreshed.
        adapter.items.firstOrNull { it.id == audioDownloadData.audioId }?.also {
            it.downloadState = audioDownloadData.downloadState
            it.order = audioDownloadData.progress
        }
        refreshAdapter()
    }

    override fun onStart() {
        super.onStart()
        DialogSizer.resizeTabletDialog(this)
        // The playlist is reloaded every time the fragment starts.
        loadPlaylist()
    }

    fun loadPlaylist() {
        val playlist = mutableListOf<AudioPlaylistItem>()
        scope.launch(block = PlaylistReloader(playlist, this))
    }

    fun onAudioPreparingStateChanged(audioIsPreparingState: AudioIsPreparingState) {
        Log.d("logging_audio", "Playlist: updateIsPreparingState: ${audioIsPreparingState.isPreparing} | ${audioIsPreparingState.audioId}")
        if (::adapter.isInitialized) {
            // Progress is cleared without a refresh, so that the single refresh below covers both
            // changes.
            if (audioIsPreparingState.isPreparing) {
                resetPlaybackState(refreshAdapter = false)
            }
            for (audio in adapter.items) {
                audio.downloaded = audioIsPreparingState.isPreparing
                        && audioIsPreparingState.audioId == audio.id
            }
            refreshAdapter()
        } else {
            Log.e("logging_audio", "Error: Unexpectedly encountered uninitialized " + "adapter when trying to update audioIsPreparingState.")
            val e = Throwable("Error: Unexpectedly encountered uninitialized adapter " +
                    "when trying to update audioIsPreparingState.")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onResume() {
        super.onResume()
        // No content was built, so the empty sheet is dismissed.
        if (!viewCreated) {
            dismissAllowingStateLoss()
            return
        }
        if (!sheetExpanded) {
            // The parent of the content view is the sheet container. It is expanded, and the
            // dialog's design_bottom_sheet view is stretched to full height.
            val bottomSheet = view!!.parent as View
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            dialog?.also {
                val bsDialog = it.findViewById<View>(
                    com.google.android.material.R.id.design_bottom_sheet)
                bsDialog.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            // Ensuring to not trigger action on each resume
            sheetExpanded = true
        }
    }

    fun onAudioPlayStateChanged(audioPlayState: AudioPlayState) {
        if (::adapter.isInitialized) {
            // Only the item with the matching id takes the new progress and state. A COMPLETED
            // state also resets its position to 0, and every other item gets progress -1.
            for (item in adapter.items) {
                if (audioPlayState.audioId == item.id) {
                    item.progressPercent = audioPlayState.playingState
                    item.playState = audioPlayState.playbackState
                    if (audioPlayState.playbackState == PlaybackState.COMPLETED) item.position = 0
                } else {
                    item.progressPercent = -1
                }
            }
            refreshAdapter()
        } else {
            Log.e("logging_audio", "Error: Unexpectedly encountered uninitialized " +
                    "adapter when trying to update playlist UI.")
            val e = Throwable("Error: Unexpectedly encountered uninitialized adapter " +
                    "when trying to update playlist UI.")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onPlaylistUpdated() {
        // Runs PlaylistLoader on the fragment scope whenever the adapter reports a playlist
        // change.
        scope.launch(block = PlaylistLoader())
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialog
    }

    override fun markPendingStop() {
        pendingStop = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the tablet sizing in step when the configuration changes without the fragment
        // being recreated.
        DialogSizer.resizeTabletDialog(this)
    }
}
