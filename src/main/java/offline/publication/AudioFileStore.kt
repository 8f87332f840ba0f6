package offline.publication

import android.os.Environment
import android.util.Log
import de.tordevo.android.app.spon.application.MainApplication
import java.io.File
import java.io.IOException

/**
 * Files of the offline publications: one folder per publication under the app's external files
 * directory, holding the downloaded page as `offline_publications/<id>/publication.html` (the path
 * the offline reader opens).
 */
object AudioFileStore {

    private fun publicationDir(publicationId: String) =
        File(MainApplication.getInstance().applicationContext.getExternalFilesDir(null), "offline_publications/$publicationId")

    private fun publicationFile(publicationId: String) = File(publicationDir(publicationId), "publication.html")

    /**
     * Returns the file for the publication [publicationId], creating its folders and the file if needed.
     * Returns null when the external storage is not mounted or the file can't be created.
     */
    fun fileFor(publicationId: String): File? {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return null
        }
        val publicationFile = publicationFile(publicationId)
        try {
            publicationFile.parentFile?.mkdirs()
            if (!publicationFile.exists()) {
                Log.d(TAG, "creating new file")
                publicationFile.createNewFile()
            }
        } catch (e: IOException) {
            Log.d(TAG, "exception when trying to prepare publication file: $e")
            return null
        }
        return publicationFile
    }

    /**
     * Size of the stored publication in KB, -1 if there is no file.
     */
    fun fileSizeKb(publicationId: String): Int {
        val publicationFile = publicationFile(publicationId)
        if (!publicationFile.exists()) {
            Log.e(TAG, "no file to get the size of for $publicationId")
            return -1
        }
        return (publicationFile.length() / 1024).toInt()
    }

    /**
     * Deletes the file of the publication [publicationId] and its folder.
     */
    fun deleteFile(publicationId: String) {
        val publicationFile = publicationFile(publicationId)
        if (publicationFile.exists()) {
            publicationFile.delete()
        }
        val publicationDir = publicationDir(publicationId)
        if (publicationDir.exists()) {
            publicationDir.delete()
        }
    }

    fun deleteUnusedFiles(publicationIds: List<String>) {
        for (publicationId in publicationIds) {
            deleteFile(publicationId)
        }
    }

    private const val TAG = "offline_publication_tag"
}
