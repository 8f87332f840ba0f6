/*
 * Marks each entry the DAO reports as not downloaded as in progress, saves them in one update and
 * always broadcasts the playlist afterwards.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

class StartAllDownloads : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)

        val entries = db.audioPlaylistDao().getNotDownloadAudioIds()
        for (i in entries.indices) {
            entries[i].downloadState = DownloadState.IN_PROGRESS
        }
        db.audioPlaylistDao().updateAudios(entries)

        AudioSyncManager.sendPlaylistBroadcast()

        // Download work is enqueued only when at least one entry changed, so an empty result
        // leaves the work queue alone.
        if (entries.isNotEmpty()) {
            AudioSyncManager.enqueueDownloadWorkStatic()
        }
    }
}
