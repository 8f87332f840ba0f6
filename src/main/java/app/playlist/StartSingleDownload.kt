/*
 * Queues one playlist entry for download. It loads the entry, marks it in progress, saves it,
 * broadcasts the playlist and enqueues download work.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

class StartSingleDownload(private val audioId: String) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)

        val entry = db.audioPlaylistDao().getPlaylistEntry(audioId)
        // A missing entry, or one already in progress, ends the call with no write, broadcast or
        // enqueue. A second call made after the first has saved the new state therefore does
        // nothing.
        if (entry == null || entry.downloadState == DownloadState.IN_PROGRESS) {
            return
        }

        entry.downloadState = DownloadState.IN_PROGRESS
        val items = mutableListOf<AudioPlaylistEntry>(entry)
        db.audioPlaylistDao().updateAudios(items)

        AudioSyncManager.sendPlaylistBroadcast()
        AudioSyncManager.enqueueDownloadWorkStatic()
    }
}
