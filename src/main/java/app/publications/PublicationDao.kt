package app.publications

interface PublicationDao {
    suspend fun insertPublication(offlinePublication: OfflinePublication)

    suspend fun getAllPublications(): List<OfflinePublication>

    suspend fun getIdsSavedBefore(unixSecondsNow: Int): List<String>

    suspend fun deleteSavedBefore(unixSecondsNow: Int)

    suspend fun deleteById(publicationId: String)

    fun updateLastReadPosition(publicationId: String, hash: String, position: Int)
}
