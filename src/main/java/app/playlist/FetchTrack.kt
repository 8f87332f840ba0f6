package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

class FetchTrack(private val audioId: String) : suspend (CoroutineScope) -> String? {
    override suspend operator fun invoke(scope: CoroutineScope): String? {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)

        return db.audioPlaylistDao().getAudioUrl(audioId)
    }
}
