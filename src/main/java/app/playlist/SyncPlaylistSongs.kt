/*
 * Removes the playlist entries the DAO treats as outdated for the given cutoff, deletes their
 * audio through AudioFileResolver, then broadcasts the playlist.
 */
package app.playlist

import de.tordevo.android.app.spon.database.AppDatabase
import app.audio.download.AudioFileResolver
import kotlinx.coroutines.CoroutineScope

class SyncPlaylistSongs(private val database: AppDatabase, private val cutoff: Int) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The ids are read before the rows are deleted, since the deleted rows can no longer be
        // looked up.
        val staleIds = database.audioPlaylistDao().getOutdatedAudiosIds(cutoff)
        database.audioPlaylistDao().deleteOutdatedEntries(cutoff)

        AudioFileResolver.INSTANCE.deleteAudios(staleIds)

        AudioSyncManager.sendPlaylistBroadcast()
    }
}
