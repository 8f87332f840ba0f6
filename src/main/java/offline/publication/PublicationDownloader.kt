/*
 * Downloads a publication file and its JSON metadata over HTTP into local storage, and keeps the
 * saved-publication rows in the app database in step with those files. downloadAndStorePublication
 * drives the flow: it clears any earlier copy, streams the file through downloadPublicationToFile,
 * and only on success fetches metadata with downloadMetaJson and turns it into an
 * OfflinePublication via buildPublication for insertion. The connection and stream fields are
 * singleton state shared by both download paths. closeStreams closes and nulls all of them, so
 * each path reopens what it needs after any close. Blocking network and database work runs on
 * Dispatchers.IO inside the suspend functions.
 */
package offline.publication

import android.util.Log
import android.webkit.CookieManager
import app.util2.FeatureFlags
import app.util2.SessionInfo
import app.util2.StringUtils
import app.preferences.AppPreferences
import app.publications.OfflinePublication
import app.util.FeatureToggles
import app.util.UrlUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PublicationDownloader {
    /**
     * Held in fields rather than locals so closeStreams can release them from finally blocks and
     * from cleanUpPublications; only one file download and one meta download can be tracked at a
     * time.
     */
    private var connection: HttpURLConnection? = null
    private var metaConnection: HttpURLConnection? = null
    private var responseStream: InputStream? = null
    private var metaStream: InputStream? = null
    private var fileStream: OutputStream? = null

    /**
     * Placeholder record: "?" for issue and volume, the ID doubling as title, and the current time
     * used both as publish time and as save time.
     */
    private fun fallbackPublication(publicationId: String, downloadUrl: String): OfflinePublication {
        val now = SessionInfo.getCurrentTimeSeconds()
        return OfflinePublication(
            publicationId,
            "?",
            "?",
            publicationId,
            "",
            "",
            "",
            downloadUrl,
            "",
            now,
            now,
            AudioFileStore.fileSizeKb(publicationId),
            "",
            0,
        )
    }

    /**
     * Builds an [OfflinePublication] from the given publication json.
     *
     * @param publicationId The publication ID;
     * @param downloadUrl The download URL;
     * @param publicationJson The JSONObject with meta information about the given [publicationId].
     * @return Returns the publication. On failure: Returns a publication with dummy data.
     */
    private fun buildPublication(
        publicationId: String,
        downloadUrl: String,
        publicationJson: JSONObject?,
    ): OfflinePublication {
        // A null json hits the !! and a missing or mistyped key throws JSONException; both land in
        // the catch, so callers never see an exception here.
        return try {
            val periodicalJson = publicationJson!!.getJSONObject("periodical")
            // The issue is read as an int and stored as text, e.g. 12 becomes "12".
            val issue = publicationJson.getInt("issue").toString()
            val volume = publicationJson.getString("volume")
            val title = publicationJson.getString("title")
            val subTitle = publicationJson.getString("sub_title")
            val periodicalId = periodicalJson.getString("periodical")
            val periodicalTitle = periodicalJson.getString("title")
            val titleImage = publicationJson.getString("image")
            val time = publicationJson.getInt("publish_date")
            val now = SessionInfo.getCurrentTimeSeconds()
            // Reads the size of the already written file, so this must run after
            // downloadPublicationToFile has stored it under the same ID.
            val fileSizeKb = AudioFileStore.fileSizeKb(publicationId)
            OfflinePublication(
                publicationId,
                issue,
                volume,
                title,
                subTitle,
                periodicalId,
                periodicalTitle,
                downloadUrl,
                titleImage,
                time,
                now,
                fileSizeKb,
                "",
                0,
            )
        } catch (e: Exception) {
            Log.e(TAG, "exception parsing meta data for publication. Falling back to dummy data: " + e.message)

            // fallback: create a dummy publication
            FirebaseCrashlytics.getInstance().log("publicationId: $publicationId")
            // Both values are attached to the Crashlytics report so the failing record can be
            // identified.
            FirebaseCrashlytics.getInstance().log("download url: $downloadUrl")
            FirebaseCrashlytics.getInstance().recordException(
                Error("Exception in getOfflinePublication; Reason: " + e.message),
            )
            fallbackPublication(publicationId, downloadUrl)
        }
    }

    /**
     * Computes safe and clean file name.
     *
     * @param anyName A potentially problematic name;
     * @return Returns the last path segment of the name. If that is empty: Returns the absolute hash code of the name.
     */
    private fun safeFileName(anyName: String): String = UrlUtils.getLastPathSegment(anyName)
        .takeUnless { StringUtils.isNullOrEmpty(it) }
        ?: abs(anyName.hashCode()).toString()

    // means: moved permanently, moved temporarily, see other
    private fun isRedirect(responseCode: Int) =
        responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
            responseCode == HttpURLConnection.HTTP_SEE_OTHER

    @Throws(IOException::class)
    private fun openPublicationConnection(publicationUrl: String) {
        Log.d(TAG, "Opening connection to $publicationUrl")
        val url = URL(publicationUrl)

        connection = url.openConnection() as HttpURLConnection
        connection!!.requestMethod = "GET"
        // Both timeouts are 120000 ms, i.e. two minutes each for connecting and for every read.
        connection!!.readTimeout = 120000
        connection!!.connectTimeout = 120000
        val context = MainApplication.getInstance()
        val userAgent: String = FeatureFlags.buildUserAgent(context)
        connection!!.addRequestProperty("User-Agent", userAgent)

        // Sends the cookies the WebView holds for the home URL, so the file request carries the
        // same session as the web content.
        connection!!.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(UrlUtils.getHomeUrl()))
        // Because gzip is requested explicitly, HttpURLConnection does not unzip the body itself;
        // callers check contentEncoding and wrap the stream.
        connection!!.addRequestProperty("Accept-Encoding", "gzip")
        // Automatic following does not cross between http and https, so callers also loop over
        // 301, 302 and 303 by hand.
        connection!!.instanceFollowRedirects = true
        connection!!.connect()
    }

    @Throws(IOException::class)
    private fun openMetaConnection(publicationUrl: String) {
        Log.d(TAG, "Opening connection to $publicationUrl")
        val url = URL(publicationUrl)

        // Same setup as the file connection except that no Cookie header is sent.
        metaConnection = url.openConnection() as HttpURLConnection
        metaConnection!!.requestMethod = "GET"
        metaConnection!!.readTimeout = 120000
        metaConnection!!.connectTimeout = 120000
        val context = MainApplication.getInstance()
        val userAgent: String = FeatureFlags.buildUserAgent(context)
        metaConnection!!.addRequestProperty("User-Agent", userAgent)

        metaConnection!!.addRequestProperty("Accept-Encoding", "gzip")
        metaConnection!!.instanceFollowRedirects = true
        metaConnection!!.connect()
    }

    /**
     * Fetches and parses the metadata JSON, following up to five manual redirects; returns null on
     * any failure after logging it.
     */
    private fun downloadMetaJson(publicationUrl: String): JSONObject? {
        if (AppPreferences.isBaseFlagEnabled()) {
            FeatureToggles.doNothing()
        }
        try {
            openMetaConnection(publicationUrl)
            var responseCode = metaConnection!!.responseCode

            Log.d(TAG, "publication json download - response code: $responseCode")
            var counter = 0
            // At most five reopens, so six requests in total; if the sixth answer is still a
            // redirect, its body is read and parsing it is likely to fail.
            while (isRedirect(responseCode) && counter < 5) {
                Log.d(TAG, "redirect detected while downloading publication json: $responseCode")
                // get redirect url from "Location" header field
                val newUrl = metaConnection!!.getHeaderField("Location")

                // reopen a connection using the new URL
                closeStreams()
                // closeStreams just before this dropped every field, so the redirect target gets a
                // fresh connection.
                openMetaConnection(newUrl)
                responseCode = metaConnection!!.responseCode

                counter++
            }
            // A body sent with Content-Encoding gzip is unzipped here; any other value is read as
            // is.
            metaStream =
                if ("gzip" == metaConnection!!.contentEncoding) {
                    Log.d(TAG, "found gzip encoding")
                    GZIPInputStream(metaConnection!!.inputStream)
                } else {
                    Log.d(TAG, "found default encoding")
                    metaConnection!!.inputStream
                }
            val reader = InputStreamReader(BufferedInputStream(metaStream))
            val bufferedReader = BufferedReader(reader)
            var line: String?
            val stringBuffer = StringBuffer()
            // Each line is appended with a trailing newline; the line breaks do not affect JSON
            // parsing.
            while (bufferedReader.readLine().also { line = it } != null) {
                stringBuffer.append("$line\n")
            }
            bufferedReader.close()
            reader.close()

            // A body that is not a JSON object throws here and returns null through the catch.
            val json = JSONObject(stringBuffer.toString())
            closeStreams()
            return json
        } catch (e: Exception) {
            Log.e(TAG, "exception downloading publication json via HttpsURLConnection: " + e.message)
            FirebaseCrashlytics.getInstance().log("meta url: $publicationUrl")
            FirebaseCrashlytics.getInstance().recordException(
                Error("Exception in parseJsonHttpsUrlConnection; Reason: " + e.message),
            )
            return null
        } finally {
            // Runs after the return and the catch as well; when the streams were already closed
            // above, the nulled fields make it a no-op.
            closeStreams()
        }
    }

    /**
     * Downloads publication from a given [publicationUrl].
     *
     * @param publicationUrl The URL to download.
     * @return Returns true on success and false on failure.
     */
    private fun downloadPublicationToFile(publicationUrl: String): Boolean {
        if (AppPreferences.isBaseFlagEnabled()) {
            FeatureToggles.doNothing()
        }
        // The same name derivation as bareId in downloadAndStorePublication, so removePublication
        // there can delete this file.
        val publicationTempFileName = safeFileName(publicationUrl)
        // Without a target file the download is not attempted at all.
        val publicationFile = AudioFileStore.fileFor(publicationTempFileName)
            ?: return false // no target file available
        try {
            openPublicationConnection(publicationUrl)
            var responseCode = connection!!.responseCode

            Log.d(TAG, "publication download - response code: $responseCode")
            var counter = 0
            // Same manual redirect loop as in downloadMetaJson, capped at five reopens.
            while (isRedirect(responseCode) && counter < 5) {
                Log.d(TAG, "redirect detected while downloading publication: $responseCode")
                // get redirect url from "Location" header field
                val newUrl = connection!!.getHeaderField("Location")

                // reopen a connection using the new URL
                closeStreams()
                openPublicationConnection(newUrl)
                responseCode = connection!!.responseCode

                counter++
            }
            responseStream =
                if ("gzip" == connection!!.contentEncoding) {
                    Log.d(TAG, "found gzip encoding")
                    GZIPInputStream(connection!!.inputStream)
                } else {
                    Log.d(TAG, "found default encoding")
                    connection!!.inputStream
                }
            val buffer = ByteArray(1024)
            var bufferLength: Int
            // Opened with append false, so an existing file of that name is truncated.
            fileStream = FileOutputStream(publicationFile, false)
            // read returns -1 at the end of the stream, which ends the loop.
            while (responseStream!!.read(buffer).also { bufferLength = it } > 0) {
                fileStream!!.write(buffer, 0, bufferLength)
            }
            // The body is written whatever the final status; a non-200 code still yields false,
            // and the caller then removes the file.
            return responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Log.e(TAG, "exception downloading publication via HttpsURLConnection: " + e.message)
            FirebaseCrashlytics.getInstance().log("download url: $publicationUrl")
            FirebaseCrashlytics.getInstance().recordException(
                Error("Exception in startDownloadHttpsUrlConnection; Reason: " + e.message),
            )
        } finally {
            closeStreams()
        }
        // Reached only through the catch, since the try block returns.
        return false
    }

    /**
     * Closes streams before disconnecting, then nulls all five fields so the next open starts
     * clean; it affects both the file and the meta download.
     */
    fun closeStreams() {
        responseStream?.close()
        fileStream?.close()
        connection?.errorStream?.close()
        metaStream?.close()
        metaConnection?.errorStream?.close()
        connection?.disconnect()
        metaConnection?.disconnect()
        responseStream = null
        fileStream = null
        connection = null
        metaConnection = null
        metaStream = null
    }

    /**
     * Removes saved publications from the DB older than the retention time and deletes their files.
     */
    suspend fun refreshPublications() {
        // Rows saved before this value are the ones treated as expired.
        val now = DeviceInfo.getRetentionSeconds()
        val db = AppDatabase.getDatabase(MainApplication.getInstance())
        val potentialMisplaced = withContext(Dispatchers.IO) {
            db.contentDao().getIdsSavedBefore(now)
        }
        // The IDs are read before the delete, because afterwards the expired rows would no longer
        // be found and their files could not be matched.
        withContext(Dispatchers.IO) {
            db.contentDao().deleteSavedBefore(now)
        }
        // Runs after both database calls so only files of removed rows are passed on.
        AudioFileStore.deleteUnusedFiles(potentialMisplaced)
    }

    /**
     * Deletes a publication given its [publicationId].
     *
     * @param publicationId The ID of the publication to be deleted.
     */
    suspend fun removePublication(publicationId: String) {
        // The file goes first, then the row, both on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // delete the file
            AudioFileStore.deleteFile(publicationId)

            // Delete the main app DB entry
            AppDatabase.getDatabase(MainApplication.getInstance())
                .contentDao().deleteById(publicationId)
        }
    }


    /**
     * Download and store a publication given the [publicationId] and the [downloadUrl].
     * On failure, the stored data of the publication is removed.
     *
     * @param publicationId The ID of the publication.
     * @param downloadUrl The download URL to the publication.
     * @return Returns true on success and false on failure.
     */
    suspend fun downloadAndStorePublication(publicationId: String, downloadUrl: String): Boolean {
        // Reduces the ID with the same rule as the download's file name, so file and database row
        // share one key.
        val bareId = safeFileName(publicationId)
        // Remove dangling publications before starting a new one
        removePublication(bareId)
        // Clears any earlier file and row first, so a previous partial download cannot be mistaken
        // for this one.
        val success = withContext(Dispatchers.IO) {
            downloadPublicationToFile(publicationId)
        }

        if (success) {
            // The metadata request is only made after a successful file download.
            withContext(Dispatchers.IO) {
                // Minor optimization: don't retrieve meta json when download failed
                val meta = downloadMetaJson(downloadUrl)
                // When meta is null, buildPublication falls back to placeholder values, so a
                // failed metadata fetch still stores a row for the downloaded file.
                val publication = buildPublication(bareId, publicationId, meta)
                val context = MainApplication.getInstance().applicationContext
                val db: AppDatabase = AppDatabase.getDatabase(context)
                db.contentDao().insertPublication(publication)
            }
        } else {
            // Removes whatever partial file the failed download left behind.
            removePublication(bareId)
        }

        return success
    }

    /**
     * Releases any open connection and stream on the IO dispatcher, because closing and
     * disconnecting can block.
     */
    suspend fun cleanUpPublications() = withContext(Dispatchers.IO) {
        closeStreams()
    }

    /**
     * Returns the saved publications, the most recently saved first.
     */
    suspend fun getPublications(): List<OfflinePublication> = withContext(Dispatchers.IO) {
        AppDatabase.getDatabase(MainApplication.getInstance()).contentDao().getAllPublications()
    }


    /**
     * Forwards the three values to updateLastReadPosition on the IO dispatcher.
     */
    suspend fun savePublication(publicationId: String, downloadUrl: String, time: Int) {
        withContext(Dispatchers.IO) {
            AppDatabase.getDatabase(MainApplication.getInstance())
                .contentDao().updateLastReadPosition(publicationId, downloadUrl, time)
        }
    }

    private const val TAG = "offline_publication_tag"
}
