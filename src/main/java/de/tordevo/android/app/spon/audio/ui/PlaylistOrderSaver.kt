package de.tordevo.android.app.spon.audio.ui

import kotlinx.coroutines.CoroutineScope
import app.playlist.AudioSyncManager
import java.util.HashMap

internal class PlaylistOrderSaver(
    private val map: HashMap<String, Any>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AudioSyncManager.storeProgressMap(map)
    }
}
