/*
 * Clears the stored audio entry for one audio id through AudioSyncManager when invoked as a
 * suspend function.
 */
package de.tordevo.android.app.spon.audio.ui

import kotlinx.coroutines.CoroutineScope
import app.playlist.AudioSyncManager

internal class PlaylistItemRemover(
    private val audioId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AudioSyncManager.resetAudioEntry(audioId)
    }
}
