/*
 * Records a playback state for one audio entry and picks the DAO call by that state.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope
import app.util2.SessionInfo

internal class UpdateEntryState(private val state: PlaybackState, private val audioId: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val audioPlaylistDao = AppDatabase.getDatabase(MainApplication.getInstance()).audioPlaylistDao()
        // Only COMPLETED also passes SessionInfo.elapsedSeconds() to updateProgress; every other
        // state goes through updateProgressState with no time value.
        if (state == PlaybackState.COMPLETED) {
            audioPlaylistDao.updateProgress(audioId, state, SessionInfo.elapsedSeconds())
        } else {
            audioPlaylistDao.updateProgressState(audioId, state)
        }
    }
}
