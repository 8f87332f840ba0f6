/*
 * Reorders the stored playlist by reading every entry, setting listIndex for each audioId found in
 * savedPositions, and writing the whole list back in one update.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

internal class ApplySavedProgress(private val savedPositions: Map<String, Int>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val database = AppDatabase.getDatabase(MainApplication.getInstance())
        val entries = database.audioPlaylistDao().getAllAudios()
        entries.forEach {
            // Entries whose id is missing from the map keep their current listIndex.
            if (savedPositions.containsKey(it.audioId)) {
                it.listIndex = savedPositions.getValue(it.audioId)
            }
        }
        database.audioPlaylistDao().updateAudios(entries)

    }
}
