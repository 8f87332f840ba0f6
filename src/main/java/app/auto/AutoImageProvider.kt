/*
 * Resolves cover art for a batch of media items into content URIs that point at JPEG or PNG files
 * in the app's android-auto folder. provideImages sizes a CountDownLatch to the batch and calls
 * provideImage for each item. Each item resolves by one of these routes: copying a bundled asset
 * for reserved parent ids, reusing an existing file, skipping items with missing data, or
 * downloading through Glide and saving the bitmap. When the latch has been counted down as many
 * times as the batch size, the URIs gathered in the shared uris map are written onto each item's
 * artUri and the listener is told to update.
 */
package app.auto

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import app.util2.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoImageProvider {
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Keyed by parentId and filled with putIfAbsent, so the first URI recorded for an id stays for
     * the life of this instance; Uri.EMPTY marks a failed copy or save.
     */
    private val uris = ConcurrentHashMap<String, Uri>()
    /**
     * Ids are added when a download starts and never removed here, so within one instance each id
     * is downloaded at most once.
     */
    private val downloading: HashMap<String, Boolean> = HashMap()
    /**
     * Reassigned by every provideImages call, so Glide callbacks count down whichever latch is
     * current when they fire.
     */
    private lateinit var countDownLatch: CountDownLatch

    private fun buildContentUri(
        outputFile: File,
        imageUriAuthority: String,
    ): Uri {
        // appendPath encodes the whole file path as one segment, so the slashes in a path such as
        // /storage/.../android-auto/x.jpg become %2F after the authority.
        return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(imageUriAuthority)
                .appendPath(outputFile.path)
                .build()
    }

    private fun findExistingImageFile(
        imageId: String,
        context: Context,
    ): File? {
        try {
            // Uses the same folder and "<imageId>.jpg" name that saveBitmapToFile writes, so a
            // saved download is found and reused on later calls.
            val outputFile = File(context.getExternalFilesDir(null), "/android-auto/$imageId.jpg")
            if (outputFile.exists()) {
                return outputFile
            }
        } catch (e: IOException) {
            Log.e("logging_audio_auto", "exception when trying to access existing Android Auto image file: $e")
        }
        return null
    }

    /**
     * Some parent folders have their own, reserved file names,
     * so if the dataItem belongs to one of those folders, return the correct file name.
     */
    private fun getPlaceholderFileName(posterId: String?): String? {
        // A null posterId falls to the else branch and yields null.
        return when (posterId) {
            "poster_placeholder_id" -> "auto_placeholder.png"
            "poster_playlist_id" -> "auto_icon_playlist.png"
            "poster_periodicals_id" -> "auto_icon_periodical.png"
            "poster_podcasts_id" -> "auto_icon_podcasts.png"
            "poster_current_id" -> "auto_icon_current.png"
            else -> null
        }
    }

    private fun isStorageMounted(): Boolean {
        // Only MEDIA_MOUNTED passes; a read-only mount also makes provideImages give up.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    private fun provideImage(
        dataItem: MediaItemData,
        context: Context,
        imageUriAuthority: String,
    ) {
        val imageId = dataItem.parentId
        val placeholderFileName = getPlaceholderFileName(imageId)
        // Reserved ids never reach the network; imageId!! below cannot fail because a non-null id
        // matched one of the literal cases.
        if (placeholderFileName != null) {
            Log.d("logging_audio_auto", "posterId corresponds to reserved file name: $imageId")
            val uri = copyAssetImage(placeholderFileName, context, imageUriAuthority)
            uris.putIfAbsent(imageId!!, uri)
            countDownLatch.countDown()
            return
        }

        val url = dataItem.subtitle
        // Every route through this method must count the latch down once for this item, otherwise
        // the await in provideImages keeps waiting.
        if (url == null || imageId == null) {
            Log.d("logging_audio_auto", "${StringUtils.randomAlphanumeric(8)} - all data is null; just count down.")
            countDownLatch.countDown()
        } else {
            val imageFile = findExistingImageFile(imageId, context)
            // An image that is already being downloaded only counts down the latch.
            if (imageFile != null) {
                Log.d("logging_audio_auto", "provideImage: reusing existing file for imageId $imageId")
                uris.putIfAbsent(imageId, buildContentUri(imageFile, imageUriAuthority))
                countDownLatch.countDown()
            } else {
                if (downloading.containsKey(imageId)) {
                    Log.d("logging_audio_auto", "provideImage: already downloading; just count down: $imageId")
                    countDownLatch.countDown()
                } else {
                    Log.d("logging_audio_auto", "provideImage: downloading file from scratch for imageId $imageId")
                    // Marking before the request starts means a later item with the same id in
                    // this batch only counts down; its artUri is filled from the URI that this
                    // download stores.
                    downloading[imageId] = true
                    ensureImageDirectory(context)
                    Glide.with(context)
                            .load(url)
                            .into(
                                    object : CustomTarget<Drawable?>() {
                                        override fun onResourceReady(
                                            resource: Drawable,
                                            transition: Transition<in Drawable?>?,
                                        ) {
                                            Log.d("logging_audio_auto", "provideImage: onResourceReady")
                                            // Drawables without an intrinsic size report -1, so
                                            // maxOf clamps the size to 1 and toBitmap gets a valid
                                            // 1x1 size instead of -1x-1.
                                            val image = (resource as? BitmapDrawable)?.bitmap
                                                    ?: resource.toBitmap(maxOf(resource.intrinsicWidth, 1), maxOf(resource.intrinsicHeight, 1))
                                            val uri =
                                                    saveBitmapToFile(image, imageId, context, imageUriAuthority)
                                            // The latch is counted down only from onResourceReady
                                            // and onLoadFailed; onLoadCleared neither records a
                                            // URI nor counts down.
                                            if (::countDownLatch.isInitialized) {
                                                uris.putIfAbsent(imageId, uri)
                                                countDownLatch.countDown()
                                            }
                                        }

                                        override fun onLoadCleared(placeholder: Drawable?) {
                                            Log.d("logging_audio_auto", "provideImage:onLoadCleared")
                                        }

                                        override fun onLoadFailed(errorDrawable: Drawable?) {
                                            Log.d("logging_audio_auto", "provideImage: onLoadFailed")
                                            // On a failed download the item gets the bundled
                                            // placeholder PNG, so it still ends with artwork
                                            // instead of a null artUri.
                                            if (::countDownLatch.isInitialized) {
                                                val uri =
                                                        copyAssetImage("auto_placeholder.png", context, imageUriAuthority)
                                                uris.putIfAbsent(imageId, uri)
                                                countDownLatch.countDown()
                                            }
                                            super.onLoadFailed(errorDrawable)
                                        }
                                    },
                            )
                }
            }
        }
    }

    private fun copyAssetImage(
        assetFileName: String,
        context: Context,
        imageUriAuthority: String,
    ): Uri {
        var outputStream: FileOutputStream? = null
        var `is`: InputStream? = null
        try {
            // Asset copies share the android-auto folder with downloaded JPEGs; an existing copy
            // is returned as is, so each asset is copied at most once.
            AutoImageProvider.ensureImageDirectory(context)
            // check if the file already exists
            val outputFile = File(context.getExternalFilesDir(null), "/android-auto/$assetFileName")
            // return existing file if it already exists
            if (outputFile.exists()) {
                Log.d("logging_audio_auto", "resources file exists; return existing uri")
                return buildContentUri(outputFile, imageUriAuthority)
            }
            `is` = context.assets.open("images/$assetFileName")
            // create a new file
            val outputFilePath = outputFile.absolutePath
            outputFile.createNewFile()
            outputStream = FileOutputStream(outputFilePath)
            val buffer = ByteArray(1024)
            var length: Int
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // length bytes actually read into the 1024-byte buffer.
            while (`is`.read(buffer).also { length = it } > 0) {
                outputStream.write(buffer, 0, length)
            }
            val uri = buildContentUri(outputFile, imageUriAuthority)
            Log.d("logging_audio_auto", "finished providing resources image: $uri")
            return uri
        } catch (e: IOException) {
            Log.e("logging_audio_auto", "error providing resources image: $e")
        } finally {
            // The streams are closed in finally whether the copy succeeded, threw, or returned
            // early with an existing file.
            if (outputStream != null) {
                outputStream.flush()
                outputStream.close()
            }
            `is`?.close()
        }
        // Reached only after an IOException; provideImages turns Uri.EMPTY into a null artUri.
        return Uri.EMPTY
    }

    private fun saveBitmapToFile(
        bitmap: Bitmap,
        imageId: String,
        context: Context,
        imageUriAuthority: String,
    ): Uri {
        try {
            // compress image and write to file
            val outputFile = File(context.getExternalFilesDir(null), "/android-auto/$imageId.jpg")
            outputFile.createNewFile()
            Log.d("logging_audio_auto", "provideImage: file created: ${outputFile.absolutePath}")
            FileOutputStream(outputFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.flush()
            }
            return buildContentUri(outputFile, imageUriAuthority)
        } catch (e: Exception) {
            Log.d("logging_audio_auto", "provideImage: exception compressing image!")
            e.printStackTrace()
        }
        return Uri.EMPTY
    }

    companion object {
        /**
         * mkdir creates only the last level; the result is logged but not checked, so a failure
         * shows up later as an IOException when writing files.
         */
        fun ensureImageDirectory(context: Context) {
            val imageDir = File(context.getExternalFilesDir(null), "android-auto")
            if (!imageDir.exists()) {
                val result = imageDir.mkdir()
                Log.d("logging_audio_auto", "created android-auto image directory; result == $result")
            }
        }
    }

    fun provideImages(
        mediaItemData: List<MediaItemData>,
        autoImageListener: Listener,
        context: Context,
        imageUriAuthority: String,
    ) {
        Log.d("logging_audio_auto", "provideImages: input mediaItemData.length == ${mediaItemData.size}")
        // The listener is still notified on the early exit, with no item's artUri changed.
        if (!isStorageMounted() || mediaItemData.isEmpty()) {
            Log.e("logging_audio_auto", "Unable to provide images")
            autoImageListener.onUpdate()
            return
        }

        scope.launch {
            // One count per item, e.g. 3 items give a latch of 3 that opens after three countDown
            // calls from any mix of the routes in provideImage.
            countDownLatch = CountDownLatch(mediaItemData.size)
            withContext(Dispatchers.IO) {
                mediaItemData.forEach { dataItem ->
                    provideImage(dataItem, context, imageUriAuthority)
                }
                // Blocks this IO thread until every item's route has counted down, including
                // downloads that finish in Glide callbacks.
                countDownLatch.await()
                Log.d("logging_audio_auto", "provideImages: output uris.length == ${uris.size}")
                mediaItemData.forEach { dataItem ->
                    val imageId = dataItem.parentId
                    if (imageId != null && uris.containsKey(imageId)) {
                        // Items sharing a parentId get the same URI; an id with no entry leaves
                        // artUri unchanged, and Uri.EMPTY becomes null.
                        dataItem.artUri = if (uris[imageId] == Uri.EMPTY) null else uris[imageId]
                    }
                }
                autoImageListener.onUpdate()
            }
        }
    }
}
