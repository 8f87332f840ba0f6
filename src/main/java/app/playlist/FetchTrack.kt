/*
 * Reads the stored current position for one audio id through the playlist DAO and returns the
 * nullable result unchanged.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

class FetchTrack(private val audioId: String) : suspend (CoroutineScope) -> Int? {
    override suspend operator fun invoke(scope: CoroutineScope): Int? {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)

        return db.audioPlaylistDao().getCurrentPosition(audioId)
    }
}
