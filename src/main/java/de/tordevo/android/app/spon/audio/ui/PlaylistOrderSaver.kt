/*
 * Hands a map from string keys to integers to AudioSyncManager.storeProgressMap when invoked as a
 * suspend function.
 */
package de.tordevo.android.app.spon.audio.ui

import kotlinx.coroutines.CoroutineScope
import app.playlist.AudioSyncManager

internal class PlaylistOrderSaver(
    private val map: Map<String, Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AudioSyncManager.storeProgressMap(map)
    }
}
