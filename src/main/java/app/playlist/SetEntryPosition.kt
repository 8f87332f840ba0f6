/*
 * Stores a new playback position for one audio entry, found by audioId, through a single DAO call.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * Invoked as a suspend function, and the scope argument is not used.
 */
internal class SetEntryPosition(private val audioId: String, private val position: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val audioPlaylistDao = AppDatabase.getDatabase(MainApplication.getInstance()).audioPlaylistDao()
        audioPlaylistDao.updateCurrentPosition(audioId, position)
    }
}
