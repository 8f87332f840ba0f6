/*
 * Keeps the Android Auto image folder under the app's external files directory within a size
 * budget. cleanupAutoImageFolder starts a background job on its own IO coroutine scope and returns
 * at once. The job adds up the sizes of the folder's top-level files. When the total is above
 * 20,000,000 bytes, or a cleanup is forced, it deletes each file that PlaceholderIcons does not
 * report as a placeholder icon.
 */
package app.auto

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AutoImageFileHandler {
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun deleteUnusedImages(context: Context) {
        // Files that PlaceholderIcons reports as placeholder icons are kept, so copied asset icons
        // survive a cleanup; only entries directly inside the folder are visited.
        val imageDir = File(context.getExternalFilesDir(null), "android-auto")
        if (imageDir.exists()) {
            try {
                imageDir.listFiles()?.forEach { imageFile ->
                    if (!PlaceholderIcons.INSTANCE.isPlaceholderIcon(imageFile.path)) {
                        imageFile.delete()
                    }
                }
                Log.d("logging_audio_auto", "AutoImagesFileHandler deleted Android Auto image files.")
            } catch (e: IOException) {
                Log.d("logging_audio_auto", "Error when trying to delete auto image files: $e")
            }
        }
    }

    private fun isFolderOverLimit(context: Context): Boolean {
        // calculate folder size
        // set image limit to 20 MB
        val sizeLimit: Long = 20 * 1000L * 1000L
        try {
            val autoImageFolder = File(context.getExternalFilesDir(null), "android-auto")
            var size: Long = 0
            if (autoImageFolder.exists()) {
                val imageFiles = autoImageFolder.listFiles()
                if (imageFiles != null) {
                    // Subdirectories add 0, so only top-level files count; a missing folder or a
                    // null listing falls through to false.
                    imageFiles.forEach { imageFile ->
                        size += if (imageFile.isFile) {
                            imageFile.length()
                        } else {
                            0
                        }
                    }
                    Log.d("logging_audio_auto", "AutoImagesFileHandler found folder size of $size bytes.")
                    return size > sizeLimit
                }
            }
        } catch (e: IOException) {
            Log.d("logging_audio_auto", "exception when trying to calculate Auto image folder size: $e")
        }
        return false
    }

    fun cleanupAutoImageFolder(forceCleanup: Boolean, context: Context) {
        Log.d("logging_audio_auto", "cleanupAutoImageFolder")
        scope.launch {
            withContext(Dispatchers.IO) {
                // The size is measured even when forceCleanup is true, because the left operand of
                // || is evaluated first.
                if (isFolderOverLimit(context) || forceCleanup) {
                    deleteUnusedImages(context)
                }
            }
        }
    }
}
