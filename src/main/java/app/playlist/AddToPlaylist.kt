/*
 * Merges a list of clips into the stored audio playlist. For each clip it builds a playlist entry
 * whose position, download state and download progress are looked up through AudioSyncManager
 * against the entries already stored. It writes all the entries in one insert, then sends a
 * playlist broadcast, an optional banner notification and a Crashlytics record. Callers run it by
 * invoking the object as a suspend function with a coroutine scope, which the body never uses.
 */
package app.playlist

import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioClip
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope

class AddToPlaylist(
    private val clips: List<AudioClip>,
    private val existingIds: List<String>?,
    private val markInProgress: Boolean,
    private val bannerType: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val instance = MainApplication.getInstance()
        val db = AppDatabase.getDatabase(instance)
        val entries = mutableListOf<AudioPlaylistEntry>()
        val existing = db.audioPlaylistDao().getAllAudios()
        // Starts one below the stored count so that the first unmatched clip lands at the end:
        // with 3 stored entries, the first new clip gets position 3 and the next gets 4.
        var nextPosition = existing.size - 1

        for (i in clips.indices) {
            val id = clips[i].id

            // Clips not yet in the playlist are appended after the existing entries
            var pos = AudioSyncManager.findEntryId(id, existing)
            if (pos == -1) {
                nextPosition += 1
                pos = nextPosition
            }

            // True only when existingIds is non-null and holds this id; a null list treats every
            // clip as not downloaded before.
            val wasDownloaded = existingIds?.contains(id) == true
            val existingDownloadUrl = AudioSyncManager.getEntryLabel(id, existing)
            val state = AudioSyncManager.getDownloadState(
                id, existing, wasDownloaded
            )
            // When markInProgress is set, a clip is queued again if it was never downloaded, if it
            // failed, or if its download URL differs from the stored one; otherwise the looked-up
            // state is kept.
            val adjustedState = if (markInProgress &&
                (state == DownloadState.NOT_DOWNLOADED
                        || state == DownloadState.ERROR
                        || clips[i].downloadUrl != existingDownloadUrl)
            ) {
                DownloadState.IN_PROGRESS
            } else {
                state
            }
            val downloadProgress = AudioSyncManager.getDownloadProgress(
                id, existing, wasDownloaded
            )

            entries.add(
                AudioPlaylistEntry(
                    id,
                    pos,
                    clips[i].audioUrl,
                    clips[i].downloadUrl,
                    adjustedState,
                    clips[i].headline,
                    clips[i].kicker,
                    clips[i].posterUrl,
                    clips[i].duration,
                    clips[i].progress,
                    clips[i].playState,
                    downloadProgress,
                    false,
                    clips[i].flags,
                    clips[i].position,
                    clips[i].chapters,
                    clips[i].chapterTimes
                )
            )
        }

        // All entries are written in one call, and the broadcast is sent only after that write.
        db.audioPlaylistDao().insertAudios(entries)
        AudioSyncManager.sendPlaylistBroadcast()
        // Only these two exact strings trigger a notification; any other banner value skips it.
        if (bannerType == "BANNER_TYPE_ADDED") {
            AudioSyncManager.notifyAudioAddedStatic(clips.size)
        } else if (bannerType == "BANNER_TYPE_SYNCED") {
            AudioSyncManager.notifyPlaylistSynchronizedStatic()
        }
        if (clips.size > 1) {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Successfully added ${clips.size} audios to playlist"))
        } else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Successfully added 1 audio to playlist"))
        }
    }
}
