/*
 * Deletes one audio from the playlist table, rebuilds the id-to-index map over the remaining
 * entries and hands it to AudioSyncManager. Only then does it ask AudioFileResolver to delete that
 * audio.
 */
package app.playlist

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import app.audio.download.AudioFileResolver
import kotlinx.coroutines.CoroutineScope

class LoadTrackIndexes(private val audioId: String) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)

        db.audioPlaylistDao().deleteAudioById(audioId)
        val allAudios = db.audioPlaylistDao().getAllAudios()

        // Maps each remaining audio id to its index in the playlist
        val progressMap = HashMap<String, Int>()
        // Indexes follow the order getAllAudios returns: after the second of three entries is
        // deleted, the remaining two map to 0 and 1.
        for (i in allAudios.indices) {
            progressMap[allAudios[i].audioId] = i
        }
        AudioSyncManager.storeProgressMap(progressMap)

        AudioFileResolver.INSTANCE.deleteAudio(audioId)
    }
}
