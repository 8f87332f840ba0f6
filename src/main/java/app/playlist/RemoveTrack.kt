/*
 * Reads the stored playback state for one audio id and returns it, passing null through, without
 * changing any row in the playlist table.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

class RemoveTrack(private val audioId: String) : suspend (CoroutineScope) -> PlaybackState? {
    override suspend operator fun invoke(scope: CoroutineScope): PlaybackState? {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)

        return db.audioPlaylistDao().getProgressState(audioId)
    }
}
