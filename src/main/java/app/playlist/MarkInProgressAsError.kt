/*
 * Marks every playlist entry whose download was still IN_PROGRESS as ERROR, then writes all loaded
 * entries back in a single update, including those left unchanged.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * The scope argument is unused, and instances run as suspend functions.
 */
internal class MarkInProgressAsError() : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val database = AppDatabase.getDatabase(MainApplication.getInstance())
        val entries = database.audioPlaylistDao().getAllAudios()
        entries.forEach {
            if (it.downloadState == DownloadState.IN_PROGRESS) {
                it.downloadState = DownloadState.ERROR
            }
        }
        database.audioPlaylistDao().updateAudios(entries)
    }
}
