/*
 * Downloads one audio file over HTTP or HTTPS into a local file supplied by AudioFileResolver,
 * then records the outcome in the app database. downloadIfNeeded removes any earlier copy and runs
 * downloadWithHttps on the IO dispatcher while holding the mutex. Afterwards it checks that the
 * entry still exists before marking it FINISHED with its size, or ERROR. The connection and both
 * streams are fields of this singleton, so openConnection, the copy loop and closeStreams all act
 * on that state, and closeStreams resets it after every attempt.
 */
package app.audio.download

import android.util.Log
import app.util2.Diagnostics
import app.util2.FeatureFlags
import app.preferences.AppPreferences
import app.util.FeatureToggles
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AudioDownloader {
    // Serializes downloads, since the connection and streams below are shared
    private val mutex = Mutex()
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    private var connection: HttpURLConnection? = null

    /**
     * Returns OfflineStatus(true, 0) whenever the entry vanished from the database during the
     * download, whatever the download result. Otherwise it returns the download result with the
     * file size in KB, or -1 on failure.
     */
    suspend fun downloadIfNeeded(audio: AudioDownloadRequest): OfflineStatus {
        val database = AppDatabase.getDatabase(MainApplication.getInstance())

        withContext(Dispatchers.IO) {
            AudioFileResolver.INSTANCE.deleteAudio(audio.audioId)
        }

        val success = mutex.withLock {
            withContext(Dispatchers.IO) {
                downloadWithHttps(audio)
            }
        }

        // If the entry was removed while the download ran, the file just written is deleted and no
        // state is stored.
        val stillExists = withContext(Dispatchers.IO) {
            database.audioPlaylistDao().isAudioInDatabase(audio.audioId)
        }

        if (!stillExists) {
            withContext(Dispatchers.IO) {
                AudioFileResolver.INSTANCE.deleteAudio(audio.audioId)
            }
            return OfflineStatus(true, 0)
        }

        var size = -1
        if (success) {
            withContext(Dispatchers.IO) {
                database.audioPlaylistDao().updateDownloadState(audio.audioId, DownloadState.FINISHED)
                size = AudioFileResolver.INSTANCE.getAudioFileSizeKb(audio.audioId)
                database.audioPlaylistDao().updateFileSize(audio.audioId, size)
            }
        } else {
            // On failure the partial file is removed and the row is marked ERROR, so size stays
            // -1.
            AudioFileResolver.INSTANCE.deleteAudio(audio.audioId)
            database.audioPlaylistDao().updateDownloadState(audio.audioId, DownloadState.ERROR)
        }

        return OfflineStatus(success, size)
    }

    private fun downloadWithHttps(audio: AudioDownloadRequest): Boolean {
        if (AppPreferences.isBaseFlagEnabled()) {
            FeatureToggles.doNothing()
        }
        // If no target file can be prepared, this returns false without opening a connection.
        val cachedFile = AudioFileResolver.INSTANCE.prepareAudioFile(audio.audioId) ?: return false

        var result = false

        try {
            openConnection(audio.downloadUrl)
            var responseCode = connection!!.responseCode
            Log.d("logging_audio", "audio download - response code: $responseCode")
            // Redirects are followed manually, at most 5 times
            var redirectCount = 0
            // The loop stops after 5 hops even if the sixth response is still a redirect. That
            // body is then copied, but the result stays false.
            while (isRedirect(responseCode) && redirectCount < 5) {
                Log.d("logging_audio", "redirect detected while downloading audio: $responseCode")
                // A missing Location header makes the !! throw, which lands in the catch and
                // returns false.
                val redirectUrl = connection!!.getHeaderField("Location")
                closeStreams()
                openConnection(redirectUrl!!)
                responseCode = connection!!.responseCode
                redirectCount++
            }

            // openConnection asks for gzip, so a gzip body is unwrapped here before writing. Any
            // other encoding is copied as received.
            inputStream = if (connection!!.contentEncoding == "gzip") {
                Log.d("logging_audio", "found gzip encoding")
                GZIPInputStream(connection!!.inputStream)
            } else {
                Log.d("logging_audio", "found default encoding")
                connection!!.inputStream
            }

            val buffer = ByteArray(1024)
            var bytesRead: Int
            outputStream = FileOutputStream(cachedFile, false)

            // Copies in 1 KB chunks into the truncated file until read returns -1 at end of
            // stream.
            while (inputStream!!.read(buffer).also { bytesRead = it } > 0) {
                outputStream!!.write(buffer, 0, bytesRead)
            }

            // Only a final 200 counts as success, so a body copied from, for example, a 204 still
            // yields false.
            result = responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            // Errors such as a 4xx or 5xx status, which make getInputStream throw, are logged and
            // sent to Crashlytics with the URL, and result stays false.
            Log.e("logging_audio", "exception downloading audio via HttpsURLConnection: ${e.message}")
            FirebaseCrashlytics.getInstance().log("download url: ${audio.downloadUrl}")
            FirebaseCrashlytics.getInstance().recordException(Error("Exception in startAudioDownloadHttpsUrlConnection; Reason: ${e.message}"))
        } finally {
            closeStreams()
        }

        return result
    }

    /**
     * Only 301, 302 and 303 are followed by the manual loop. A 307 or 308 falls through and ends
     * with result false.
     */
    private fun isRedirect(statusCode: Int): Boolean =
        statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
            statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
            statusCode == HttpURLConnection.HTTP_SEE_OTHER

    /**
     * Overwrites the shared connection field, so any previous connection must be closed first, as
     * the redirect loop does. Both timeouts are 120000 ms, which is two minutes.
     */
    private fun openConnection(url: String) {
        Diagnostics.checkNetworkAccess()
        Log.d("logging_audio", "Opening connection to $url")

        val urlConn = URL(url)
        connection = urlConn.openConnection() as HttpURLConnection
        connection!!.requestMethod = "GET"
        connection!!.readTimeout = 120000
        connection!!.connectTimeout = 120000

        val app = MainApplication.getInstance()
        connection!!.addRequestProperty("User-Agent", FeatureFlags.buildUserAgent(app))
        connection!!.addRequestProperty("Accept-Encoding", "gzip")
        // HttpURLConnection follows same-protocol redirects itself. Cross-protocol redirects reach
        // the manual loop instead.
        connection!!.instanceFollowRedirects = true
        connection!!.connect()
    }

    /**
     * Every access is null-checked, so calling this with nothing open does nothing. Nulling the
     * fields leaves openConnection a clean start.
     */
    fun closeStreams() {
        inputStream?.close()
        outputStream?.close()
        val errorStream = connection?.errorStream
        errorStream?.close()
        connection?.disconnect()

        inputStream = null
        outputStream = null
        connection = null
    }
}
