package de.tordevo.android.app.spon.audio.ui

import kotlinx.coroutines.CoroutineScope
import app.playlist.AudioPlaylistItem
import app.playlist.AudioSyncManager

// Loads the stored entries into the given list and refreshes the adapter and the partner
internal class PlaylistReloader(
    private val items: MutableList<AudioPlaylistItem>,
    private val dialog: AudioPlaylistBottomSheetDialog
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each stored entry is converted and appended to the caller's list, so items it already
        // held are kept ahead of the loaded ones.
        val entries = AudioSyncManager.loadAudioEntries()
        for (entry in entries) {
            items.add(AudioPlaylistItem.fromPlaylistEntry(entry))
        }
        // The adapter is emptied before the list is added, so it ends up holding exactly the
        // contents of items.
        dialog.adapter.clearItems()
        dialog.adapter.addItems(items)
        dialog.refreshAdapter()
        // The partner is held only by reference and may be gone, in which case the three state
        // requests are skipped.
        dialog.partnerRef?.get()?.apply {
            requestAudioPlayState()
            requestPosition()
            requestPreparingState()
        }
    }
}
