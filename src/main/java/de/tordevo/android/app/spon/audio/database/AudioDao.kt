package de.tordevo.android.app.spon.audio.database

// Kotlin interface so that the Kotlin callers can call its suspending functions; AudioPlaylistDaoImpl implements it.
interface AudioDao {

    //********* read ***********/

    // get all audios
    suspend fun getAllAudios(): List<AudioPlaylistEntry>

    // returns playlist entry for given id
    suspend fun getPlaylistEntry(id: String): AudioPlaylistEntry?

    // returns current position (seconds) for given id
    suspend fun getCurrentPosition(id: String): Int?

    // returns progress state for given id
    suspend fun getProgressState(id: String): PlaybackState?

    // returns whether an audio with given id is inside the database
    fun isAudioInDatabase(id: String): Boolean

    suspend fun getOutdatedAudiosIds(maxAge: Int, progressState: PlaybackState = PlaybackState.COMPLETED): List<String>

    // returns audio ids of entries with defined download state
    suspend fun getAudioIdsSlatedForDownload(downloadState: DownloadState = DownloadState.IN_PROGRESS): List<AudioPlaylistEntry>

    suspend fun getFailedDownloadAudioIds(needsRestart: DownloadState = DownloadState.ERROR): List<AudioPlaylistEntry>

    suspend fun getNotDownloadAudioIds(downloadState: DownloadState = DownloadState.NOT_DOWNLOADED, excludeDownloadState: DownloadState = DownloadState.ERROR): List<AudioPlaylistEntry>


    //********* update ***********/

    // inserts audios into database
    suspend fun insertAudios(audios: List<AudioPlaylistEntry>)

    // updates audios
    suspend fun updateAudios(audios: List<AudioPlaylistEntry>)


    // update file size for audio
    suspend fun updateFileSize(id: String, fileSize: Int)

    // update current position (seconds) for audio
    suspend fun updateCurrentPosition(id: String, position: Int)

    // set download state for given audio id
    suspend fun updateDownloadState(id: String, downloadState: DownloadState)

    // set progress state for given audio id
    suspend fun updateProgressState(id: String, progressState: PlaybackState)

    // set progress state and completed time for given audio id
    suspend fun updateProgress(id: String, progressState: PlaybackState, completedTime: Int)


    //********* delete ***********/

    suspend fun deleteAllAudios()

    // deletes audio entry with given id
    suspend fun deleteAudioById(id: String)

    // deletes outdated entries
    suspend fun deleteOutdatedEntries(maxAge: Int, completedState: PlaybackState = PlaybackState.COMPLETED)
}
