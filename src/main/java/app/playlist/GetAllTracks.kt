/*
 * Returns every entry in the audio playlist table as the DAO loads it, with no filtering or
 * reordering. The scope parameter is unused, so invoking it needs only a suspend context.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

class GetAllTracks : suspend (CoroutineScope) -> List<AudioPlaylistEntry> {
    override suspend operator fun invoke(scope: CoroutineScope): List<AudioPlaylistEntry> {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)

        return db.audioPlaylistDao().getAllAudios()
    }
}
