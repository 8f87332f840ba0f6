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
    private var connection: HttpsURLConnection? = null

    suspend fun downloadIfNeeded(audio: DeviceInfo): DownloadResult {
        val database = AppDatabase.getDatabase(MainApplication.getInstance())

        withContext(Dispatchers.IO) {
            AudioFileResolver.deleteFile(audio.id)
        }

        val success = mutex.withLock {
            withContext(Dispatchers.IO) {
                downloadWithHttps(audio)
            }
        }

        val stillExists = withContext(Dispatchers.IO) {
            database.audioPlaylistDao().isAudioInDatabase(audio.id)
        }

        if (!stillExists) {
            withContext(Dispatchers.IO) {
                AudioFileResolver.deleteFile(audio.id)
            }
            return DownloadResult(true, 0)
        }

        var size = -1
        if (success) {
            withContext(Dispatchers.IO) {
                database.audioPlaylistDao().updateDownloadState(audio.id, DownloadState.FINISHED)
                size = AudioFileResolver.getFileSize(audio.id)
                database.audioPlaylistDao().updateListIndex(audio.id, size)
            }
        } else {
            AudioFileResolver.deleteFile(audio.id)
            database.audioPlaylistDao().updateDownloadState(audio.id, DownloadState.ERROR)
        }

        return DownloadResult(success, size)
    }

    private fun downloadWithHttps(audio: DeviceInfo): Boolean {
        if (AppPreferences.isDebugEnabled()) {
            FeatureToggles.applyDebugSettings()
        }
        val cachedFile = AudioFileResolver.resolveFile(audio.id) ?: return false

        var result = false

        try {
            openConnection(audio.url)
            var responseCode = connection!!.responseCode
            Log.d("logging_audio", "audio download - response code: $responseCode")
            // Redirects are followed manually, at most 5 times
            var redirectCount = 0
            while (isRedirect(responseCode) && redirectCount < 5) {
                Log.d("logging_audio", "redirect detected while downloading audio: $responseCode")
                val redirectUrl = connection!!.getHeaderField("Location")
                closeStreams()
                openConnection(redirectUrl!!)
                responseCode = connection!!.responseCode
                redirectCount++
            }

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

            while (inputStream!!.read(buffer).also { bytesRead = it } > 0) {
                outputStream!!.write(buffer, 0, bytesRead)
            }

            result = responseCode == 200
        } catch (e: Exception) {
            Log.e("logging_audio", "exception downloading audio via HttpsURLConnection: ${e.message}")
            FirebaseCrashlytics.getInstance().log("download url: ${audio.url}")
            FirebaseCrashlytics.getInstance().recordException(Error("Exception in startAudioDownloadHttpsUrlConnection; Reason: ${e.message}"))
        } finally {
            closeStreams()
        }

        return result
    }

    private fun isRedirect(statusCode: Int): Boolean =
        statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
            statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
            statusCode == HttpURLConnection.HTTP_SEE_OTHER

    private fun openConnection(url: String) {
        Diagnostics.checkNetworkAccess()
        Log.d("logging_audio", "Opening connection to $url")

        val urlConn = URL(url)
        connection = urlConn.openConnection() as HttpsURLConnection
        connection!!.requestMethod = "GET"
        connection!!.readTimeout = 120000
        connection!!.connectTimeout = 120000

        val app = MainApplication.getInstance()
        connection!!.addRequestProperty("User-Agent", FeatureFlags.getUserAgent(app))
        connection!!.addRequestProperty("Accept-Encoding", "gzip")
        connection!!.instanceFollowRedirects = true
        connection!!.connect()
    }

    fun closeStreams() {
        inputStream?.close()
        outputStream?.close()
        val errorStream = connection?.errorStream
        errorStream?.close()

        inputStream = null
        outputStream = null
        connection = null
    }
}
