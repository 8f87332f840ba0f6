package library

/**
 * Actions of the offline library list (rows of [OfflineLibraryAdapter]) handled by its screen.
 */
interface OfflineLibraryListener {

    fun deletePublication(publicationId: String)

    fun onTopCardCheckedChanged(isChecked: Boolean)

    fun onReloadRequested()
}
