/*
 * Feeds a RecyclerView with one header row, one row per AudioPlaylistItem and one footer row,
 * turning adapter positions into list indices by subtracting one. Binding a row picks a
 * description string from the item's play and download states, builds a title with optional
 * leading image spans, and wires touch and click listeners that pass drag starts and playback
 * actions to the AudioController. A single Handler loop steps a shared frame index every 100 ms
 * across all registered title views, while rotating spinners are tracked per view hash. Moves and
 * deletes edit items in place, notify the RecyclerView and then ask the controller to persist the
 * playlist.
 */
package app.audio2

import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.playlist.AudioPlaylistItem
import app.preferences.AppPreferences
import app.util.ButtonStyler
import app.util.MegabyteFormatter
import app.util.ToastHelper
import playlistview.PlaylistListener
import com.google.android.material.switchmaterial.SwitchMaterial
import de.android.elffreunde.R
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import java.util.Collections

/**
 * RecyclerView adapter for the audio playlist.
 *
 * The RecyclerView contains a header row (position 0), one row per item,
 * and a footer row (last position).
 */
internal class PlaylistAdapter(
    private val context: Context,
    private val audioHandler: PlaylistListener,
    initialData: MutableList<AudioPlaylistItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; the
     * values only need to be distinct.
     */
    companion object {
        const val TYPE_HEADER: Int = 0
        const val TYPE_FOOTER: Int = 1
        const val TYPE_ITEM: Int = 2
    }

    /**
     * Holds the same list object the caller passed as initialData, with no copy, so the in-place
     * edits made by moveItem and deleteItem are visible to whoever else holds that list.
     */
    var items: MutableList<AudioPlaylistItem> = initialData

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(newItems: List<AudioPlaylistItem>) {
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /** Tracks when the list order has been changed by drag-and-drop. */
    var reordered = false

    // ── Title-animation fields ──────────────────────────────────────────

    val frameSpans = ArrayList<ImageSpan>()
    /**
     * Created lazily by startSpanCycle; while it is non-null, later calls to startSpanCycle post
     * no second loop.
     */
    var handler: Handler? = null
        private set
    /**
     * Index into frameSpans of the frame currently shown, advanced modulo frameSpans.size by the
     * loop; with 4 frames it runs 0, 1, 2, 3, 0.
     */
    var highlightIndex = 0

    // ── rotating animator tracking ──────────────────────────────────────

    private val rotatingAnimators = HashMap<Int, ObjectAnimator>()

    /** View-holder title views, keyed by hashCode, for animation updates. */
    val titleViews = HashMap<Int, TextView>()

    /** Spannable strings of the animated titles, keyed by the view's hashCode. */
    val titleSpans = HashMap<Int, SpannableString>()

    /** Reference to the currently-showing delete dialog (so it can be cancelled). */
    private var pendingDeleteDialog: AlertDialog? = null

    // ── Public query helpers (called externally) ────────────────────────

    /**
     * Returns the id of the playlist item at the given adapter position,
     * or null if the position corresponds to the header/footer row or
     * is out of range.
     */
    fun getAudioId(position: Int): String? {
        // The header position 0 maps to -1 and the footer position maps to items.size, so both
        // fail the range check below.
        val index = toListIndex(position)
        if (index < 0 || index >= items.size) return null
        return items[index].id
    }

    /** Returns whether the adapter position is the header or the footer row. */
    fun isEdgePosition(adapterPosition: Int): Boolean =
        adapterPosition == 0 || adapterPosition == footerIndex

    /** Returns whether a row's download is in progress or finished. */
    fun isDownloading(adapterPosition: Int): Boolean {
        // Uses the same bounds check as getAudioId, so header and footer positions report false.
        val index = toListIndex(adapterPosition)
        if (index < 0 || index >= items.size) return false
        val item = items[index]
        return item.downloadState == DownloadState.IN_PROGRESS
            || item.downloadState == DownloadState.FINISHED
    }

    // ── RecyclerView.Adapter overrides ──────────────────────────────────

    override fun getItemCount(): Int = items.size + 2 // header + items + footer

    /**
     * The footer is always the last position, items.size + 1; with an empty list that is 1, so
     * header and footer still appear.
     */
    override fun getItemViewType(position: Int): Int =
        when (position) {
            0 -> TYPE_HEADER
            footerIndex -> TYPE_FOOTER
            else -> TYPE_ITEM
        }

    /**
     * Each view type gets its own layout; inflating with attachToRoot false leaves attaching the
     * view to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)

        return when (viewType) {
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.audio_playlist_header, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_FOOTER -> {
                val view = inflater.inflate(R.layout.audio_playlist_footer, parent, false)
                FooterViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.audio_playlist_row, parent, false)
                RowViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // The empty-state views show only while items is empty; deleteItem rebinds
                // position 0 when the last item goes, so they appear at that moment.
                val visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                holder.emptyIcon.visibility = visibility
                holder.emptyTitle.visibility = visibility
                holder.emptyDescription.visibility = visibility
            }
            is RowViewHolder -> bindRowViewHolder(holder, toListIndex(position))
            is FooterViewHolder -> bindFooterViewHolder(holder)
        }
    }

    /**
     * Touch listeners, the spinner and the title registration are dropped so a recycled holder
     * neither keeps spinning nor receives frame updates meant for the item it showed before.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is RowViewHolder) {
            holder.dragHandle.setOnTouchListener(null)
            holder.downloadContainer.setOnTouchListener(null)
            holder.downloadFailedIcon.setOnTouchListener(null)
            stopSpinner(holder.downloadProgress)
            forgetTextView(holder.titleView)
        }
        super.onViewRecycled(holder)
    }

    // ── View-holder binding ─────────────────────────────────────────────

    private fun bindRowViewHolder(holder: RowViewHolder, index: Int) {
        // index is already list-based (position minus one); header and footer positions must not
        // reach this method.
        val item = items[index]
        // Kept on the holder so onRowClick can read the item later without a position lookup.
        holder.item = item

        // The size text is only built for finished downloads and is only passed to the
        // with-file-size string variants.
        val fileSizeFormatted = if (item.downloadState == DownloadState.FINISHED)
            MegabyteFormatter.formatMegabytes(item.order) else ""

        // Each play state chooses between string variants with or without the size; dimmed is set
        // before dimViews or undimViews runs, so undimViews reads the new value.
        when (item.playState) {
            PlaybackState.UNPLAYED -> {
                val minutes = DurationFormatter.INSTANCE.toMinutes(item.duration)
                // Below one whole minute the short strings are used, which take only subtitle
                // and, where finished, the size, but no minute count.
                if (item.duration < 60) {
                    if (item.downloadState == DownloadState.FINISHED)
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_unplayed_less_than_1_min_with_file_size, item.subtitle, fileSizeFormatted)
                    else
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_unplayed_less_than_1_min, item.subtitle)
                } else {
                    if (item.downloadState == DownloadState.FINISHED)
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_unplayed_with_file_size, item.subtitle, minutes, fileSizeFormatted)
                    else
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_unplayed, item.subtitle, minutes)
                }
                holder.dimmed = false
                holder.undimViews()
            }
            PlaybackState.IN_PROGRESS -> {
                // Remaining time is derived from duration and position; the minutes count is only
                // computed and shown when at least 60 seconds remain.
                val remainingSeconds = DurationFormatter.INSTANCE.secondsRemaining(item.duration, item.position)
                if (remainingSeconds < 60) {
                    if (item.downloadState == DownloadState.FINISHED)
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_in_progress_less_than_1_min_with_file_size, item.subtitle, fileSizeFormatted)
                    else
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_in_progress_less_than_1_min, item.subtitle)
                } else {
                    val remainingMinutes = DurationFormatter.INSTANCE.minutesRemaining(item.duration, item.position)
                    if (item.downloadState == DownloadState.FINISHED)
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_in_progress_with_file_size, item.subtitle, remainingMinutes, fileSizeFormatted)
                    else
                        holder.descriptionView.text = context.getString(R.string.audio_playlist_in_progress, item.subtitle, remainingMinutes)
                }
                holder.dimmed = false
                holder.undimViews()
            }
            PlaybackState.COMPLETED -> {
                if (item.downloadState == DownloadState.FINISHED)
                    holder.descriptionView.text = context.getString(R.string.audio_playlist_completed_with_file_size, item.subtitle, fileSizeFormatted)
                else
                    holder.descriptionView.text = context.getString(R.string.audio_playlist_completed, item.subtitle)
                // Completed rows sit at half alpha; because dimmed is now true, undimViews keeps
                // them at 0.5 after a drag ends.
                holder.dimmed = true
                holder.dimViews()
            }
        }

        // Title text (and optional animation / icon)
        val audioTitle = item.title
        // Leading spaces reserve characters for image spans: six when both the bar frame and a
        // title icon are shown, three when only one is, and none otherwise, in which case the
        // title is set as plain text.
        val titleSpannable: SpannableString?
        // The animated bar takes index 0; the title icon then sits at index 3.
        var iconOffset = 3

        // Example: progressPercent 1 with an icon gives six spaces, with the frame over character
        // 0 and the icon over character 3; with only an icon, iconOffset becomes 0 and the icon
        // covers character 0 of three spaces.
        if (item.progressPercent == 1 && ElfclubIcons.INSTANCE.isElfclub(item)) {
            titleSpannable = SpannableString("      $audioTitle")
        } else if ((item.progressPercent == 1) xor ElfclubIcons.INSTANCE.isElfclub(item)) {
            titleSpannable = SpannableString("   $audioTitle")
        } else {
            titleSpannable = null
        }

        if (item.progressPercent == 1) {
            // frameSpans is passed to AudioBarIcons.addAllIcons before use; indexing it here
            // assumes it then holds more than highlightIndex spans.
            AudioBarIcons.INSTANCE.addAllIcons(frameSpans)
            frameSpans[highlightIndex].drawable.alpha = 0x80
            titleSpannable!!.setSpan(
                frameSpans[highlightIndex],
                0,
                1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            holder.titleView.text = titleSpannable
            // Registering the view and its spannable under the view's hashCode lets the loop swap
            // frame spans in place and reset the text; forgetTextView removes both entries when
            // the holder is recycled.
            titleViews[holder.titleView.hashCode()] = holder.titleView
            titleSpans[holder.titleView.hashCode()] = titleSpannable
            // Only the first call posts the loop; later binds just add their view to the maps the
            // loop iterates.
            startSpanCycle()
        } else {
            iconOffset = 0
            forgetTextView(holder.titleView)
        }

        if (ElfclubIcons.INSTANCE.isElfclub(item)) {
            // Added to the same spannable as any frame span, and the text is assigned again so the
            // view shows the icon as well.
            titleSpannable!!.setSpan(
                ImageSpan(context, ElfclubIcons.INSTANCE.iconFor(item)),
                iconOffset,
                iconOffset + 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            holder.titleView.text = titleSpannable
        }

        // Only rows with neither frame nor icon get plain text; in every other case titleSpannable
        // is non-null, which the two !! uses above rely on.
        if (item.progressPercent != 1 && !ElfclubIcons.INSTANCE.isElfclub(item)) {
            holder.titleView.text = audioTitle
        }

        // Download / drag icon visibility
        val isDownloading = item.downloadState == DownloadState.IN_PROGRESS
        // Checked after the in-progress state, so a row that is both in progress and downloaded
        // takes the first branch; this branch hides only the download icon and keeps the spinner.
        val isPreparing = item.downloaded

        // In every branch exactly one of container, drag handle or failed icon gets the touch
        // listener that starts a drag, and the other two get null, so a reused holder drops any
        // listener from its earlier state.
        when {
            isDownloading -> {
                holder.downloadContainer.visibility = View.VISIBLE
                holder.downloadIcon.visibility = View.VISIBLE
                startSpinner(holder.downloadProgress)
                val container = holder.downloadContainer
                holder.dragHandle.visibility = View.INVISIBLE
                val drag = holder.dragHandle
                holder.downloadFailedIcon.visibility = View.GONE
                val failed = holder.downloadFailedIcon
                // While downloading the drag handle is hidden, so ACTION_DOWN on the visible
                // container is what starts a drag.
                container.setOnTouchListener { _, e -> onRowTouch(holder, e) }
                holder.rowElement.setOnClickListener { onRowClick(holder) }
                drag.setOnTouchListener(null)
                failed.setOnTouchListener(null)
            }
            isPreparing -> {
                holder.downloadContainer.visibility = View.VISIBLE
                holder.downloadIcon.visibility = View.GONE
                startSpinner(holder.downloadProgress)
                val container = holder.downloadContainer
                holder.dragHandle.visibility = View.INVISIBLE
                val drag = holder.dragHandle
                holder.downloadFailedIcon.visibility = View.GONE
                val failed = holder.downloadFailedIcon
                container.setOnTouchListener { _, e -> onRowTouch(holder, e) }
                holder.rowElement.setOnClickListener { onRowClick(holder) }
                drag.setOnTouchListener(null)
                failed.setOnTouchListener(null)
            }
            // Idle and finished rows show the drag handle; any other download state falls through
            // to the failed-icon branch.
            item.downloadState == DownloadState.NOT_DOWNLOADED || item.downloadState == DownloadState.FINISHED -> {
                holder.downloadContainer.visibility = View.GONE
                val container = holder.downloadContainer
                holder.dragHandle.visibility = View.VISIBLE
                val drag = holder.dragHandle
                holder.downloadFailedIcon.visibility = View.GONE
                val failed = holder.downloadFailedIcon
                container.setOnTouchListener(null)
                drag.setOnTouchListener { _, e -> onRowTouch(holder, e) }
                holder.rowElement.setOnClickListener { onRowClick(holder) }
                failed.setOnTouchListener(null)
            }
            else -> {
                // Every other download state shows the failed icon, which then takes over as the
                // drag grip.
                holder.downloadContainer.visibility = View.GONE
                val container = holder.downloadContainer
                holder.dragHandle.visibility = View.INVISIBLE
                val drag = holder.dragHandle
                holder.downloadFailedIcon.visibility = View.VISIBLE
                val failed = holder.downloadFailedIcon
                container.setOnTouchListener(null)
                drag.setOnTouchListener(null)
                holder.rowElement.setOnClickListener { onRowClick(holder) }
                failed.setOnTouchListener { _, e -> onRowTouch(holder, e) }
            }
        }
    }

    private fun bindFooterViewHolder(holder: FooterViewHolder) {
        // Each switch is set from the stored preference on every bind; its click listener writes
        // the new checked state back.
        holder.autoDownloadSwitch.isChecked = AppPreferences.isOfflineAudioAutoDownloadEnabled()
        holder.autoDownloadSwitch.setOnClickListener { onAutoDownloadToggle(holder) }

        holder.playlistSyncSwitch.isChecked = AppPreferences.isPlaylistSyncEnabled()
        holder.playlistSyncSwitch.setOnClickListener { onSyncToggle(holder) }
    }

    // ── Row click handlers ──────────────────────────────────────────────

    private fun onRowTouch(holder: RecyclerView.ViewHolder, event: MotionEvent): Boolean {
        // Only ACTION_DOWN starts a drag; returning false leaves the event unconsumed so the
        // view's normal touch handling still runs.
        if (event.action == MotionEvent.ACTION_DOWN) {
            audioHandler.startDrag(holder)
        }
        return false
    }

    private fun onRowClick(holder: RowViewHolder) {
        // item is assigned in bindRowViewHolder before the click listener is set, so it is
        // non-null for any bound row.
        val item = holder.item!!

        // progressPercent selects the action: 1 calls pausePlayback, 0 calls playAll, and any
        // other value plays this item.
        when (item.progressPercent) {
            1 -> audioHandler.onPartnerPause()
            0 -> audioHandler.onPartnerStart()
            else -> audioHandler.onPlayAudioRequested(item)
        }
    }

    private fun onAutoDownloadToggle(holder: FooterViewHolder) {
        // The preference is stored for both states; only switching on shows a toast and calls
        // enableAutoDownload.
        AppPreferences.setOfflineAudioAutoDownloadEnabled(holder.autoDownloadSwitch.isChecked)
        if (holder.autoDownloadSwitch.isChecked) {
            ToastHelper.showShortToast(context, R.string.audio_playlist_switch_download_toast)
            audioHandler.onPlaylistUpdated()
        }
    }

    private fun onSyncToggle(holder: FooterViewHolder) {
        AppPreferences.setPlaylistSyncEnabled(holder.playlistSyncSwitch.isChecked)
        if (holder.playlistSyncSwitch.isChecked) {
            // Only turning sync on builds a non-cancelable notice; its positive button has no
            // listener, and the preference is already stored before the dialog is created.
            val dialog = MaterialAlertDialogBuilder(context)
                .setTitle(R.string.audio_playlist_switch_sync_alert_title)
                .setMessage(R.string.audio_playlist_switch_sync_alert_description)
                .setCancelable(false)
                .setPositiveButton(
                    context.getString(R.string.audio_playlist_switch_sync_alert_button_positive),
                    null
                )
                .create()
            ButtonStyler.styleDialog(dialog)
        }
    }

    // ── Drag-and-drop ───────────────────────────────────────────────────

    /**
     * Moves the item at [fromPosition] to [toPosition]. Moves onto the
     * header or footer row are ignored.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        // Drops onto the header or footer are ignored; fromPosition is taken to be an item row.
        if (toPosition == 0 || toPosition == footerIndex) return

        val f = toListIndex(fromPosition)
        val t = toListIndex(toPosition)

        // Adjacent swaps shift the moved item one slot at a time and keep the others in order:
        // moving list index 1 to 3 swaps (1,2) then (2,3), so [a,b,c,d] becomes [a,c,d,b].
        if (f < t) {
            for (i in f until t) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            // Moving upward walks from f down to t+1, swapping each slot with the one before it;
            // when f equals t neither branch swaps anything.
            if (t + 1 <= f) {
                for (i in f downTo t + 1) {
                    Collections.swap(items, i, i - 1)
                }
            }
        }

        // reordered is set even for a zero-distance move, and the playlist is persisted on every
        // call, so each step of a drag saves the order.
        reordered = true
        notifyItemMoved(fromPosition, toPosition)
        audioHandler.markPendingStop()
    }

    // ── Public delete-dialog helper ─────────────────────────────────────

    /**
     * Shows the delete confirmation dialog.
     * When [AppPreferences.isAudioDeleteAlertEnabled] returns `false`,
     * the item is deleted directly without showing a dialog.
     */
    fun showDeleteDialog(adapterPosition: Int) {
        confirmDelete(adapterPosition)
    }

    /** Cancels a pending delete dialog, if one is showing. */
    fun cancelPendingDelete() {
        // Any exception from cancel is logged and swallowed; pendingDeleteDialog is cleared only
        // when cancel returns normally.
        try {
            pendingDeleteDialog?.cancel()
            pendingDeleteDialog = null
        } catch (e: Exception) {
            Log.e("logging_audio", "Exception when trying to cancel pending delete dialog: $e")
        }
    }

    // ── Animation cleanup ───────────────────────────────────────────────

    /**
     * Cleans up all active animations and handler callbacks.
     */
    fun releaseAnimations() {
        // Cancel all spinning animators
        for (key in rotatingAnimators.keys) {
            // Every tracked animator is cancelled before the map is cleared, because stopSpinner
            // cannot find them after that.
            rotatingAnimators[key]?.cancel()
        }
        rotatingAnimators.clear()
        // Cancel title animation cycle
        handler?.removeCallbacksAndMessages(null)
        handler = null
        // With both maps empty, any loop tick that still runs has no title views left to update.
        titleSpans.clear()
        titleViews.clear()
    }

    // ── Private helpers for delete dialog ───────────────────────────────

    private fun confirmDelete(adapterPosition: Int) {
        // With the alert turned off the item is deleted at once and no dialog reference is stored.
        if (!AppPreferences.isAudioDeleteAlertEnabled()) {
            deleteItem(adapterPosition)
            return
        }
        val checkboxView = View.inflate(context, R.layout.alert_checkbox, null)
        val checkBox = checkboxView.findViewById<View>(R.id.custom_alert_checkbox) as CheckBox
        // Checking the box turns the alert preference off, so later deletes skip this dialog;
        // unchecking turns it back on.
        checkBox.setOnClickListener { v -> onCheckboxClick(checkBox, v) }
        checkBox.text = context.getString(R.string.audio_playlist_delete_checkbox_description)

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.audio_playlist_delete_title))
            .setMessage(context.getString(R.string.audio_playlist_delete_text))
            .setView(checkboxView)
            .setCancelable(false)
            .setPositiveButton(
                context.getString(R.string.audio_playlist_delete_button_positive)
            ) { di, w -> deleteConfirmed(this, adapterPosition, di, w) }
            .setNegativeButton(
                context.getString(R.string.audio_playlist_delete_button_negative)
            ) { di, w -> deleteCancelled(this, di, w) }
            .create()
        // Stored so cancelPendingDelete can close it; both button handlers clear it again.
        pendingDeleteDialog = dialog
        ButtonStyler.styleDialog(dialog)
    }

    private fun onCheckboxClick(checkBox: CheckBox, v: View) {
        AppPreferences.setAudioDeleteAlertEnabled(!checkBox.isChecked)
    }

    /**
     * adapterPosition is the value captured when the dialog was built and is passed on unchanged
     * when the button is pressed.
     */
    private fun deleteConfirmed(
        adapter: PlaylistAdapter,
        adapterPosition: Int,
        di: DialogInterface,
        which: Int
    ) {
        adapter.pendingDeleteDialog = null
        adapter.deleteItem(adapterPosition)
    }

    private fun deleteCancelled(
        adapter: PlaylistAdapter,
        di: DialogInterface,
        which: Int
    ) {
        adapter.pendingDeleteDialog = null
        // A full rebind restores every row's views after the dialog closes without deleting
        // anything.
        adapter.notifyDataSetChanged()
    }

    private fun deleteItem(adapterPosition: Int) {
        // The id is read before removal so the controller is told which audio to delete; both
        // lookups convert the same adapter position.
        val itemToDelete = items[toListIndex(adapterPosition)]
        audioHandler.onAudioIdSelected(itemToDelete.id)

        items.removeAt(toListIndex(adapterPosition))
        // notifyItemRemoved shifts the footer up by one; when the list becomes empty the header is
        // rebound so its empty-state views appear.
        notifyItemRemoved(adapterPosition)
        if (items.size == 0) {
            notifyItemChanged(0)
        }
        ToastHelper.showLongToast(context, R.string.audio_playlist_delete_toast_one)
        audioHandler.markPendingStop()
    }

    // ── Title-animation helpers ──────────────────────────────────────────

    private fun startSpanCycle() {
        // Handler() binds to the Looper of the calling thread; the runnable reposts itself every
        // 100 ms and only stops when releaseAnimations removes the handler's callbacks.
        if (handler == null) {
            handler = Handler()
            handler!!.postDelayed(object : Runnable {
                override fun run() {
                    // Each tick moves every registered title from frame prev to frame next; with 4
                    // frames and highlightIndex 3, next is (3+1)%4 = 0. Removing the old span
                    // first leaves exactly one frame on character 0.
                    val prev = highlightIndex
                    val next = (highlightIndex + 1) % frameSpans.size
                    for ((_, textView) in titleViews) {
                        val tv = textView
                        val ss = titleSpans[tv.hashCode()]
                        ss?.removeSpan(frameSpans[prev])
                        frameSpans[next].drawable.alpha = 0x80
                        ss?.setSpan(frameSpans[next], 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        tv.text = ss
                    }
                    // The shared index advances only after all views are updated, so a row bound
                    // mid-cycle starts on the same frame as the others.
                    highlightIndex = next
                    handler?.postDelayed(this, 100)
                }
            }, 100)
        }
    }

    /**
     * Both maps use the same hashCode key, so removing from each keeps them in step.
     */
    private fun forgetTextView(textView: TextView) {
        val code = textView.hashCode()
        if (titleViews.containsKey(code)) {
            titleViews.remove(code)
        }
        if (titleSpans.containsKey(code)) {
            titleSpans.remove(code)
        }
    }

    // ── Animation helpers ───────────────────────────────────────────────

    private fun startSpinner(icon: View) {
        // Any animator already tracked for this view is cancelled first, so rebinding a holder
        // never leaves two running on one icon.
        stopSpinner(icon)
        // One full turn every 1500 ms at constant speed, repeated until stopSpinner or
        // releaseAnimations cancels it.
        val anim = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f)
        anim.duration = 1500
        anim.repeatCount = ObjectAnimator.INFINITE
        anim.interpolator = LinearInterpolator()
        anim.start()
        // Keyed by the view's hashCode, the same key stopSpinner computes.
        rotatingAnimators[icon.hashCode()] = anim
    }

    /**
     * Does nothing when no animator is tracked for this view.
     */
    private fun stopSpinner(icon: View) {
        val key = icon.hashCode()
        if (rotatingAnimators.containsKey(key)) {
            val anim = rotatingAnimators[key]
            anim?.cancel()
            rotatingAnimators.remove(key)
        }
    }

    // ── Position ↔ index helpers ────────────────────────────────────────

    /** Converts an adapter position to an index into [items] (header = 0). */
    private fun toListIndex(adapterPosition: Int): Int = adapterPosition - 1

    /**
     * Recomputed on each read, e.g. 4 with three items, so it follows every insert and removal in
     * items.
     */
    private val footerIndex: Int
        get() = items.size + 1

    // ── ViewHolders ─────────────────────────────────────────────────────

    internal class HeaderViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val emptyIcon: ImageView = view.findViewById(R.id.empty_state_icon)
        val emptyTitle: TextView = view.findViewById(R.id.empty_state_title)
        val emptyDescription: TextView = view.findViewById(R.id.empty_state_description)
    }

    /**
     * The ActionCallbacks hooks dim the row on the first action and restore it on the second, and
     * undimViews keeps completed rows at half alpha.
     */
    internal class RowViewHolder(private val view: View) : RecyclerView.ViewHolder(view), ActionCallbacks {
        val rowElement: View = view.findViewById(R.id.row_element)
        val descriptionView: TextView = view.findViewById(R.id.audio_description)
        val titleView: TextView = view.findViewById(R.id.audio_title)
        val dragHandle: ImageView = view.findViewById(R.id.dragger_icon)
        val downloadContainer: RelativeLayout =
            view.findViewById(R.id.download_and_preparing_icon_layout)
        val downloadIcon: ImageView = view.findViewById(R.id.download_icon)
        val downloadProgress: ImageView =
            view.findViewById(R.id.download_and_preparing_circle)
        val downloadFailedIcon: ImageView = view.findViewById(R.id.download_failed_icon)

        var item: AudioPlaylistItem? = null
        /**
         * Set during binding from the play state; undimViews reads it so ending an action on a
         * completed row restores 0.5, not 1.
         */
        var dimmed = false

        override fun onFirstAction() {
            dimViews()
        }

        override fun onSecondAction() {
            undimViews()
        }

        /**
         * The drag handle and the download icon keep their alpha and are not dimmed.
         */
        fun dimViews() {
            titleView.alpha = 0.5f
            descriptionView.alpha = 0.5f
            downloadContainer.alpha = 0.5f
            downloadFailedIcon.alpha = 0.5f
        }

        fun undimViews() {
            val alpha = if (dimmed) 0.5f else 1f
            titleView.alpha = alpha
            descriptionView.alpha = alpha
            downloadContainer.alpha = alpha
            downloadFailedIcon.alpha = alpha
        }
    }

    internal class FooterViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val autoDownloadSwitch: SwitchMaterial = view.findViewById(R.id.auto_download_switch)
        val playlistSyncSwitch: SwitchMaterial = view.findViewById(R.id.playlist_sync_switch)
    }
}
