package de.tordevo.android.app.spon.audio.ui

import kotlinx.coroutines.CoroutineScope
import app.playlist.AudioSyncManager

// Removes an entry from the playlist and tells the partner, if it is still alive, about it
internal class PlaylistNotifier(
    private val audioId: String,
    private val dialog: AudioPlaylistBottomSheetDialog
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AudioSyncManager.removeAudioEntry(audioId)
        // The partner is only weakly held by the dialog
        if (dialog.partnerRef != null) {
            dialog.partnerRef?.get()?.stopAudio(audioId)
        }
    }
}
