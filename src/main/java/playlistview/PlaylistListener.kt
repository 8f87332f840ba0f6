package playlistview

import androidx.recyclerview.widget.RecyclerView
import app.playlist.AudioPlaylistItem

/** What the playlist rows ask of the playlist sheet (AudioPlaylistBottomSheetDialog). */
interface PlaylistListener {
    /** a row's drag handle was touched */
    fun startDrag(viewHolder: RecyclerView.ViewHolder)

    /** tap on the playing row */
    fun onPartnerPause()

    /** tap on the paused row */
    fun onPartnerStart()

    /** tap on any other row */
    fun onPlayAudioRequested(playlistAudio: AudioPlaylistItem)

    /** a row was deleted */
    fun onAudioIdSelected(audioId: String)

    /** auto-download was switched on */
    fun onPlaylistUpdated()

    /** the order or content changed; the sheet reports it when it stops */
    fun markPendingStop()
}
