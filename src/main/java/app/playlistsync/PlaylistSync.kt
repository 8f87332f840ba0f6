/*
 * Keeps the audio playlist in step across devices through one sync endpoint. Uploads turn every
 * stored playlist row into a JSON body sent with PUT. Downloads fetch the remote JSON with GET and
 * check it against the stored sync uuid and timestamp. Eligible data is then parsed into clips,
 * stale downloaded files are deleted, the local playlist table is cleared, and the clips are
 * handed to AudioSyncManager. Connections and streams sit in shared object fields so the close
 * helpers can release them in finally blocks, which means each direction expects one call at a
 * time.
 */
package app.playlistsync

import android.util.Log
import android.webkit.CookieManager
import app.audio.download.AudioFileResolver
import app.util2.FeatureFlags
import app.util2.StringUtils
import app.playlist.AudioSyncManager
import app.playlist.ChapterLookup
import app.preferences.AppPreferences
import app.util.FeatureToggles
import app.util.UrlUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioClip
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.database.AppDatabase
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PlaylistSync {
	/**
	 * Resolved once when the object is first used and read only by uploadStoredState; the suspend
	 * helpers look the database up again on each call.
	 */
	private val database = AppDatabase.getDatabase(MainApplication.getInstance())
	private var uploadConnection: HttpURLConnection? = null
	private var uploadStream: InputStream? = null
	private var downloadConnection: HttpURLConnection? = null
	private var downloadStream: InputStream? = null
	private var downloadOutputStream: OutputStream? = null

	/**
	 * Each step is null-guarded, so calling this before a connection was opened, or twice, does
	 * nothing. Clearing the fields lets the redirect loop open a fresh connection into the same
	 * slots.
	 */
	private fun closeDownloadStreams() {
		downloadStream?.close()
		downloadOutputStream?.close()
		downloadConnection?.errorStream?.close()
		downloadConnection?.disconnect()

		downloadStream = null
		downloadOutputStream = null
		downloadConnection = null
	}

	/**
	 * There is no output-stream field for uploads, because the writer chain in uploadPlaylistState
	 * is closed by its own use block.
	 */
	private fun closeUploadStreams() {
		uploadStream?.close()
		uploadConnection?.errorStream?.close()
		uploadConnection?.disconnect()

		uploadStream = null
		uploadConnection = null
	}

	/**
	 * If a JSONException is thrown, the error is logged and the object is still serialized with
	 * whatever was put before the failure, so the body may lack clips.
	 */
	private fun composeJsonPayload(playlistEntries: List<AudioPlaylistEntry>, timestamp: Long): String {
		val json = JSONObject()
		val clips = JSONArray()

		try {
			json.put("uuid", DeviceId.INSTANCE.getClientId())
			json.put("timestamp", timestamp)

			playlistEntries.forEach { entry ->
				val clip = JSONObject()

				clip.put("id", entry.audioId)
				clip.put("audioUrl", entry.url)
				clip.put("downloadUrl", entry.downloadUrl)
				clip.put("headline", entry.audioTitle)
				clip.put("kicker", entry.publicationName)
				clip.put("posterUrl", entry.posterUrl)
				// Duration is sent in milliseconds (90 s becomes 90000), while currentTime and
				// completedTimeSeconds stay in seconds.
				clip.put("duration", entry.playLengthSeconds * 1000L)
				clip.put("currentTime", entry.currentPositionSeconds)
				clip.put("progressState", entry.progressState.name)
				clip.put("finished", isCompleted(entry.progressState))
				clip.put("completedTimeSeconds", entry.completedTimeSeconds)

				val tags = JSONArray()

				// Flags are stored comma-separated and empty segments are dropped, so "a,,b"
				// becomes ["a","b"] and "" becomes an empty array.
				entry.flags.split(",").forEach { tag ->
					if (!StringUtils.isNullOrEmpty(tag)) {
						tags.put(tag)
					}
				}

				clip.put("flags", tags)

				val chapters = ChapterLookup.buildChapters(
					entry.chapterMarkerTitles,
					entry.chapterMarkerTimeCodesSeconds
				)

				clip.put("chapters", chapters)

				clips.put(clip)
			}

			json.put("clips", clips)

			val jsonString = json.toString()

			Log.d(
				"playlist_sync_logging",
				"composed json sync payload; size (bytes) ==  " + jsonString.toByteArray().size
			)
		} catch (e: JSONException) {
			Log.e(
				"playlist_sync_logging",
				"composeJsonPayload: exception when composing playlist state json: " + e.message
			)
		}

		// The earlier string was only used for the size log, so the object is serialized again
		// here.
		return json.toString()
	}

	/**
	 * This must run after removeStaleDownloads, which reads the same rows to decide which files to
	 * keep.
	 */
	private suspend fun resetStates() {
		val appDatabase = AppDatabase.getDatabase(MainApplication.getInstance())

		withContext(Dispatchers.IO) { appDatabase.audioPlaylistDao().deleteAllAudios() }
	}

	//.. Removes any downloaded file that is no longer present in the incoming id list
	private suspend fun removeStaleDownloads(ids: List<String?>): List<String>? {
		// Only rows whose download FINISHED are considered. For example, rows A and B finished and
		// C not downloaded, with incoming ids [A, C], give the result [A], and B's file is
		// deleted. C is ignored because it has no file.
		val appDatabase = AppDatabase.getDatabase(MainApplication.getInstance())

		return withContext(Dispatchers.IO) {
			val existingAudios = appDatabase.audioPlaylistDao().getAllAudios()
			val outdatedIds = ArrayList<String>()
			val remainingIds = ArrayList<String>()

			existingAudios.forEach { audio ->
				// .. if the audio has been downloaded ensure it is still in the playlist
				if (audio.downloadState == DownloadState.FINISHED) {
					// .. it is still in the playlist; use the file as normal
					if (ids.contains(audio.audioId)) {
						remainingIds.add(audio.audioId)
					} else {
						// .. it is no longer in the playlist; register it for removal
						outdatedIds.add(audio.audioId)
					}
				}
			}

			// .. deletes all files not registered with the incoming id list
			AudioFileResolver.INSTANCE.deleteAudios(outdatedIds)

			// .. return a list of ids that are still in the synced playlist
			remainingIds
		}
	}

	/**
	 * Every failure, including a missing URL, a missing redirect Location or unparsable JSON, ends
	 * in the catch block, so the result is either a parsed object or null. The connection is
	 * always released in the finally block.
	 */
	private fun downloadPlaylistState(): JSONObject? {
		if (AppPreferences.isBaseFlagEnabled()) {
			FeatureToggles.doNothing()
		}

		var playlistStateJSON: JSONObject? = null

		try {
			val playlistSyncEndpointUrl = UrlUtils.getPlaylistSyncUrl()!!

			openDownloadConnection(playlistSyncEndpointUrl)

			var responseCode = downloadConnection!!.responseCode
			var redirectAttempts = 0

			// The postfix increment lets attempts 0 to 4 pass, so at most five redirects are
			// re-opened. After that, the sixth response's body is read as is. Automatic following
			// in HttpURLConnection skips redirects that switch protocol, so such 3xx responses
			// reach this loop.
			while (isRedirectCode(responseCode) && redirectAttempts++ < 5) {
				Log.d(
					"playlist_sync_logging",
					"redirect detected while downloading playlist state: $responseCode"
				)
				val locationHeader =
					downloadConnection!!.getHeaderField("Location")

				closeDownloadStreams()

				openDownloadConnection(locationHeader!!)

				responseCode = downloadConnection!!.responseCode
			}

			val encoding = downloadConnection!!.contentEncoding

			// For codes 400 and above, the error body is read and still parsed as JSON. A non-JSON
			// error page therefore throws, and the method returns null.
			downloadStream = if (responseCode in 100..399) {
				downloadConnection!!.inputStream
			} else {
				downloadConnection!!.errorStream
			}

			// Because the request sets Accept-Encoding itself, a gzip body arrives still
			// compressed and must be unwrapped here.
			if ("gzip" == encoding) {
				Log.d("playlist_sync_logging", "found gzip encoding: wrapping in GZIPInputStream.")
				downloadStream = GZIPInputStream(downloadStream)
			}

			val input = InputStreamReader(BufferedInputStream(downloadStream))
			val reader = BufferedReader(input)
			var line: String?
			val result = StringBuffer()

			// Lines are rejoined with newlines. This only adds whitespace, which the JSON parser
			// ignores.
			while (reader.readLine().also { line = it } != null) {
				result.append(line + "\n")
			}

			reader.close()
			input.close()

			playlistStateJSON = JSONObject(result.toString())

			Log.d(
				"playlist_sync_logging",
				"download playlist for sync; response code == " + responseCode + ", result == " + playlistStateJSON
			)
		} catch (exception: Exception) {
			Log.e(
				"playlist_sync_logging",
				"exception downloading playlist state via HttpsURLConnection: $exception"
			)
			FirebaseCrashlytics.getInstance()
				.recordException(Error("Exception in downloadPlaylistStateHttpsUrlConnection; Reason: $exception"))
		} finally {
			closeDownloadStreams()
		}

		return playlistStateJSON
	}

	private fun isCompleted(progressState: PlaybackState): Boolean {
		return progressState == PlaybackState.COMPLETED
	}

	@Throws(JSONException::class)
	private fun parseProgressState(jsonObject: JSONObject, storedProgress: Int): PlaybackState {
		if (jsonObject.has("progressState")) {
			val progressState = jsonObject.getString("progressState")

			PlaybackState.values().firstOrNull { it.name == progressState }?.let { return it }
		}

		// .. without a known progress state, derive it from the finished flag and the stored progress
		if (jsonObject.getBoolean("finished")) {
			return PlaybackState.COMPLETED
		}

		return if (storedProgress > 0) {
			PlaybackState.IN_PROGRESS
		} else {
			PlaybackState.UNPLAYED
		}
	}

	/**
	 * Null JSON or a parse failure leaves the timestamp at 0, so the result is ineligible even if
	 * the uuid was read. For example, with a stored timestamp of 1000, an incoming 1500 from
	 * another uuid is eligible, while 1000 is not. The timestamp is returned so the caller can
	 * store it.
	 */
	private fun checkSyncEligibility(playlistStateJSON: JSONObject?): Pair<Boolean, Long> {
		var isEligible: Boolean
		/*
		 * The following uuid and timestamp are extracted from the playlist storage
		 * json. If they are not present we use default values.
		 */
		var loggingUuid: String? = null
		var timestamp: Long = 0L

		if (playlistStateJSON != null) {
			try {
				loggingUuid = playlistStateJSON.getString("uuid")
				timestamp = playlistStateJSON.getLong("timestamp")
			} catch (e: JSONException) {
				val errorMessage = e.message

				Log.e(
					"playlist_sync_logging",
					"isEligibleForSynchronization: exception when parsing playlist state json: " + errorMessage
				)
			}
		}

		val currentDeviceUuid = AppPreferences.getPlaylistSyncUuid()
		val lastDownloadTimestamp = AppPreferences.getPlaylistSyncTimestamp()

		isEligible =
			loggingUuid != null // uuid must be present
					&& loggingUuid != currentDeviceUuid // entry must not come from this device
					&& timestamp > 0L // timestamp must be present
					&& timestamp > lastDownloadTimestamp // synced data is older than incoming data

		Log.d(
			"playlist_sync_logging",
			"sync eligibility result: " + isEligible + " (currentDeviceUuid == " + currentDeviceUuid + ", incoming uuid == " + loggingUuid + ", last download timestamp (ms) == " + lastDownloadTimestamp + ", incoming timestamp (ms) == " + timestamp
		)

		return Pair(isEligible, timestamp)
	}

	/**
	 * Codes 307 and 308 are not matched, so they fall into the 100..399 range below and their body
	 * is read as the response.
	 */
	private fun isRedirectCode(responseCode: Int): Boolean {
		// Status code 301 indicates a permanent redirect.
		// Status code 302 indicates a temporary redirect.
		// Status code 303 indicates a see-other redirect.
		return responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER
	}

	/**
	 * Throws IOException from connect() on failure, and the caller catches it. Both timeouts are
	 * 120000 ms (two minutes). The WebView's cookies for the home URL are attached, and a null
	 * cookie string is passed through unchanged.
	 */
	@Throws(IOException::class)
	private fun openDownloadConnection(endpointUrl: String) {
		val url = URL(endpointUrl)

		downloadConnection = url.openConnection() as HttpURLConnection

		downloadConnection!!.requestMethod = "GET"
		downloadConnection!!.readTimeout = 120000
		downloadConnection!!.connectTimeout = 120000
		downloadConnection!!.addRequestProperty(
			"User-Agent",
			FeatureFlags.buildUserAgent(MainApplication.getInstance())
		)
		downloadConnection!!.addRequestProperty("Accept-Encoding", "gzip")
		downloadConnection!!.addRequestProperty("Content-Type", "application/json")

		val cookieString = CookieManager.getInstance().getCookie(UrlUtils.getHomeUrl())
		downloadConnection!!.addRequestProperty("Cookie", cookieString)

		// .. enable automatic redirect following
		downloadConnection!!.instanceFollowRedirects = true

		downloadConnection!!.connect()
	}

	/**
	 * doOutput has to be set before connect(), because HttpURLConnection refuses to hand out an
	 * output stream otherwise.
	 */
	@Throws(IOException::class)
	private fun openUploadConnection(endpointUrl: String) {
		val connectionUrl = URL(endpointUrl)

		uploadConnection = connectionUrl.openConnection() as HttpURLConnection

		uploadConnection!!.requestMethod = "PUT"
		uploadConnection!!.readTimeout = 120000
		uploadConnection!!.connectTimeout = 120000
		uploadConnection!!.addRequestProperty(
			"User-Agent",
			FeatureFlags.buildUserAgent(MainApplication.getInstance())
		)
		uploadConnection!!.addRequestProperty("Content-Type", "application/json")

		val cookieString = CookieManager.getInstance().getCookie(UrlUtils.getHomeUrl())
		uploadConnection!!.addRequestProperty("Cookie", cookieString)

		// .. enable automatic redirect following
		uploadConnection!!.instanceFollowRedirects = true
		// .. the playlist is sent as the request body
		uploadConnection!!.doOutput = true

		uploadConnection!!.connect()
	}

	/**
	 * AudioClip.parse fills the base fields, and progress, play state and position are then
	 * overwritten from the sync payload. A missing "clips" or "currentTime" throws JSONException,
	 * which discards the whole list rather than skipping one clip.
	 */
	@Throws(JSONException::class)
	private fun parseClips(playlistStateJSON: JSONObject): List<AudioClip> {
		val baseClips: MutableList<AudioClip> = ArrayList()
		val clips = playlistStateJSON.getJSONArray("clips")

		for (j in 0 until clips.length()) {
			val clipJSON = clips.getJSONObject(j)

			val baseClip = AudioClip.parse(clipJSON)

			// Progress is set first because parseProgressState uses it to choose between
			// IN_PROGRESS and UNPLAYED.
			baseClip.progress = clipJSON.getInt("currentTime")
			baseClip.playState = parseProgressState(clipJSON, baseClip.progress)

			if (clipJSON.has("completedTimeSeconds")) {
				baseClip.position = clipJSON.getInt("completedTimeSeconds")
			}

			baseClips.add(baseClip)
		}

		return baseClips
	}

	/**
	 * The payload timestamp is the current wall-clock time in milliseconds, which other devices
	 * compare against their stored last-download timestamp. Errors are logged and reported to
	 * Crashlytics but not rethrown, so callers cannot tell whether the upload succeeded.
	 */
	private fun uploadPlaylistState(playlistEntries: List<AudioPlaylistEntry>) {
		if (AppPreferences.isBaseFlagEnabled()) {
			FeatureToggles.doNothing()
		}

		try {
			val playlistSyncEndpointUrl = UrlUtils.getPlaylistSyncUrl()!!

			openUploadConnection(playlistSyncEndpointUrl)

			val stream = BufferedOutputStream(uploadConnection!!.outputStream)

			val `output` = OutputStreamWriter(stream)
			// Closing the writer closes the connection's output stream. Reading responseCode
			// afterwards completes the request.
			BufferedWriter(`output`).use { writer ->
				writer.write(composeJsonPayload(playlistEntries, System.currentTimeMillis()))
				writer.flush()
			}

			Log.d(
				"playlist_sync_logging",
				"upload playlist state for sync; connection response code == " + uploadConnection!!.responseCode
			)
		} catch (exception: Exception) {
			Log.e(
				"playlist_sync_logging",
				"exception uploading playlist state via HttpsURLConnection: $exception"
			)
			FirebaseCrashlytics.getInstance()
				.recordException(Error("Exception in uploadPlaylistStateHttpsUrlConnection; Reason: $exception"))
		} finally {
			closeUploadStreams()
		}
	}

	//.. Downloads the remote playlist state and, if it comes from another device and is newer, replaces the local playlist with it
	suspend fun syncPlaylistState() {
		// The download runs on the IO dispatcher because it blocks on network reads.
		val playlistStateJSON: JSONObject? = withContext(Dispatchers.IO) { this@PlaylistSync.downloadPlaylistState() }

		var chapterPair = checkSyncEligibility(playlistStateJSON)
		var isEligible = chapterPair.first
		var timestamp = chapterPair.second

		if (!isEligible) {
			return
		}

		var clips: List<AudioClip?>? = null

		try {
			clips = this@PlaylistSync.parseClips(playlistStateJSON!!)
		} catch (exception: JSONException) {
			Log.e(
				"playlist_sync_logging",
				"Exception during parsing of downloaded playlist state. Bailing out: $exception"
			)

			return
		}

		if (clips != null) {
			// The timestamp is stored before the local playlist is replaced, so the same remote
			// state will not be applied again on the next sync.
			AppPreferences.setPlaylistSyncTimestamp(timestamp)

			val ids: MutableList<String?> = ArrayList()

			for (clip in clips) {
				// parseClips never adds null entries, so this assertion holds for the lists it
				// returns.
				ids.add(clip!!.id)
			}

			// Stale files must be removed before resetStates, because it reads the download states
			// of the rows that are about to be deleted.
			val remainingIds = this@PlaylistSync.removeStaleDownloads(ids)

			resetStates()

			FirebaseCrashlytics.getInstance()
				.recordException(Throwable("Successfully synchronized playlist data from different device."))

			// Only files whose ids are in remainingIds are still on disk, which tells the playlist
			// manager which clips keep their downloads.
			AudioSyncManager.replacePlaylistEntries(clips, remainingIds, "BANNER_TYPE_SYNCED")
		}
	}

	suspend fun uploadStoredState() {
		// Reading the rows and the blocking upload both run on the IO dispatcher.
		withContext(Dispatchers.IO) {
			val playlistEntries = database.audioPlaylistDao().getAllAudios()

			this@PlaylistSync.uploadPlaylistState(playlistEntries)
		}
	}
}
