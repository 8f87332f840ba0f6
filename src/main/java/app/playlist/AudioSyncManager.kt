/*
 * Keeps the audio playlist in the app database in step with playback, downloads and the sync
 * server, and shows banners about changes. Public entry points run suspend blocks on the IO
 * dispatcher in one of two ways: through the shared scope without waiting, or through runBlocking
 * when the caller needs the result. Writes that change entries are followed by
 * AudioServiceUtils.scheduleUpload. Replacing the playlist can then enqueue the single, uniquely
 * named download work. Lookup helpers search a list of AudioPlaylistEntry by audioId, and the
 * notify helpers save a banner before trying to show it.
 */
package app.playlist

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import banner.AnimationType
import banner.BannerNotificationDisplayer
import banner.BannerNotificationManager
import model.BannerNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.util2.SessionInfo
import app.util2.StringUtils
import app.preferences.AppPreferences
import app.audio.download.AudioFileResolver
import app.playlistsync.AudioServiceUtils
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioClip
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState
import de.tordevo.android.app.spon.audio.offline.AudioDownloadWorker
import de.tordevo.android.app.spon.database.AppDatabase

object AudioSyncManager
{
	// One scope for the life of the process, used for launches nobody waits on; callers get no Job
	// back, so they cannot wait for or cancel this work.
	private val scope = CoroutineScope(Dispatchers.Default)

	@JvmStatic
	fun syncAllAudio()
	{
		// Returns at once; the marking runs later on IO through the shared scope.
		scope.launch {
			withContext(Dispatchers.IO, MarkInProgressAsError())
		}
	}

	// The main screen's sync: entries left IN_PROGRESS by a cancelled download work are marked failed
	// and, with the other failed ones, downloaded again; then the synced playlist is fetched
	@JvmStatic
	fun sync()
	{
		if (AppPreferences.isWasAudioDownloadWorkCancelled())
		{
			// Cleared before the launch, so a later call does not repeat the recovery unless the
			// flag is set again.
			AppPreferences.setWasAudioDownloadWorkCancelled(false)
			scope.launch {
				// Both steps run in order inside one coroutine, so the reset starts only after the
				// marking has finished.
				withContext(Dispatchers.IO, MarkInProgressAsError())
				withContext(Dispatchers.IO, ResetDownloadStates())
			}
		}
		// Called without waiting for the launched coroutine, so the fetch may run before or during
		// the recovery.
		AudioServiceUtils.downloadSyncedPlaylist()
	}

	internal fun notifyAudioAddedStatic(audioAmount: Int)
	{
		val id = StringUtils.randomAlphanumeric(20)
		val payload = "audioAmount=$audioAmount"

		// Saved before the activity check, so the banner is stored even when no activity can show
		// it.
		BannerNotificationManager
			.saveBanner(
				BannerNotification(
					id,
					"type_audio_entries_added",
					true,
					4,
					payload,
					SessionInfo.currentSessionId(),
				),
			)

		// Shown right away only when the current activity exists, is not finishing and implements
		// BannerNotificationDisplayer; otherwise the method just returns.
		val currentActivity = MainApplication.getInstance().currentActivity

		if (currentActivity == null || currentActivity.isFinishing)
		{
			return
		}

		if (currentActivity is BannerNotificationDisplayer)
		{
			currentActivity.showBanner(AnimationType.DEFAULT_ANIMATION, false, null)
		}
	}

	internal fun notifyPlaylistSynchronizedStatic()
	{
		val id = StringUtils.randomAlphanumeric(20)

		// Same save-then-show order as notifyAudioAddedStatic, with an empty payload.
		BannerNotificationManager
			.saveBanner(
				BannerNotification(
					id,
					"type_playlist_synchronized",
					true,
					4,
					"",
					SessionInfo.currentSessionId(),
				),
			)

		val currentActivity = MainApplication.getInstance().currentActivity

		if (currentActivity == null || currentActivity.isFinishing)
		{
			return
		}

		if (currentActivity is BannerNotificationDisplayer)
		{
			currentActivity.showBanner(AnimationType.DEFAULT_ANIMATION, false, null)
		}
	}

	internal fun enqueueDownloadWorkStatic()
	{
		// Runs expedited while quota allows, otherwise falls back to regular work
		val downloadRequest =
			OneTimeWorkRequest.Builder(AudioDownloadWorker::class.java).setExpedited(
				OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST,
			).build()

		// With one unique name and APPEND_OR_REPLACE, this request is queued after any pending
		// download work, or replaces that chain if it failed or was cancelled, so two requests
		// from here do not run side by side.
		WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork(
			"mutually_exclusive_audio_work",
			ExistingWorkPolicy.APPEND_OR_REPLACE,
			downloadRequest,
		)
	}

	@JvmStatic
	fun updatePlaybackPosition(audioId: String, position: Int)
	{
		// Blocks the calling thread until the write ends, so the upload is scheduled only after
		// the position is stored.
		runBlocking {
			withContext(Dispatchers.IO, SetEntryPosition(audioId, position))
		}
		AudioServiceUtils.scheduleUpload()
	}

	@JvmStatic
	fun updateProgressState(audioId: String, progressState: PlaybackState)
	{
		// Same blocking order: the state is written before the upload is scheduled.
		runBlocking {
			withContext(Dispatchers.IO, UpdateEntryState(progressState, audioId))
		}
		AudioServiceUtils.scheduleUpload()
	}

	@JvmStatic
	fun syncPlaylistEntries(
		rawAudioPlaylistEntries: List<AudioClip>,
		currentEntries: List<String>? = null,
		bannerType: String = "BANNER_TYPE_ADDED",
	)
	{
		// Read once here for the enqueue decision; replacePlaylistEntries reads the preference
		// again for the database step, so the two reads can differ if the setting changes in
		// between.
		val autoDownloadEnabled = AppPreferences.isOfflineAudioAutoDownloadEnabled()

		scope.launch {
			replacePlaylistEntries(rawAudioPlaylistEntries, currentEntries, bannerType)
			// the user's changes go to the sync server (together with those of the next 10 seconds)
			AudioServiceUtils.scheduleUpload()

			// Enqueued only after the replacement and the upload scheduling, because the coroutine
			// runs them in order.
			if (autoDownloadEnabled)
			{
				enqueueDownloadWorkStatic()
			}
		}
	}

	suspend fun replacePlaylistEntries(
		rawAudioPlaylistEntries: List<AudioClip>,
		currentEntries: List<String>?,
		bannerType: String,
	)
	{
		val autoDownloadEnabled = AppPreferences.isOfflineAudioAutoDownloadEnabled()

		withContext(
			Dispatchers.IO,
			AddToPlaylist(
				rawAudioPlaylistEntries,
				currentEntries,
				autoDownloadEnabled,
				bannerType,
			),
		)
	}

	suspend fun removeAudioEntry(audioId: String)
	{
		withContext(Dispatchers.IO, LoadTrackIndexes(audioId))
		AudioServiceUtils.scheduleUpload()
	}

	suspend fun cleanupStaleEntries()
	{
		// The timestamp of one day ago is passed to the block as its second argument.
		val syncJobId = TimeProvider.INSTANCE.getTimestampOneDayAgo()
		val context = MainApplication.getInstance()
		val db = AppDatabase.getDatabase(context)

		withContext(Dispatchers.IO, SyncPlaylistSongs(db, syncJobId))
	}

	suspend fun resetAudioEntry(audioId: String)
	{
		withContext(Dispatchers.IO, StartSingleDownload(audioId))
	}

	suspend fun purgeCompletedDownloads()
	{
		withContext(Dispatchers.IO, StartAllDownloads())
	}

	suspend fun storeProgressMap(map: Map<String, Int>)
	{
		withContext(Dispatchers.IO, ApplySavedProgress(map))
		AudioServiceUtils.scheduleUpload()
	}

	suspend fun loadAudioEntries(): List<AudioPlaylistEntry>
	{
		return withContext(Dispatchers.IO, GetAllTracks())
	}

	@JvmStatic
	fun findAudioIndex(audioId: String): Int?
	{
		return runBlocking {
			withContext(Dispatchers.IO, FetchTrack(audioId))
		}
	}

	internal fun findEntryId(audioId: String, entries: List<AudioPlaylistEntry>): Int
	{
		// Gives the listIndex of the first entry with this audioId, or -1 if there is none; with
		// duplicate ids only the first one counts.
		return entries.firstOrNull { it.audioId == audioId }?.listIndex ?: -1
	}

	internal fun getDownloadState(
		audioId: String,
		entries: List<AudioPlaylistEntry>,
		completed: Boolean,
	): DownloadState
	{
		// An entry's own state wins over completed; only when the lookup yields null does
		// completed choose FINISHED or NOT_DOWNLOADED.
		return entries.firstOrNull { it.audioId == audioId }?.downloadState
			?: if (completed)
			{
				DownloadState.FINISHED
			}
			else
			{
				DownloadState.NOT_DOWNLOADED
			}
	}

	internal fun getEntryLabel(audioId: String, entries: List<AudioPlaylistEntry>): String
	{
		// Gives the first matching entry's downloadUrl, or an empty string when there is no match
		// or no URL.
		return entries.firstOrNull { it.audioId == audioId }?.downloadUrl.orEmpty()
	}

	internal fun getDownloadProgress(
		audioId: String,
		entries: List<AudioPlaylistEntry>,
		completed: Boolean,
	): Int
	{
		// For a completed download the size comes from the resolved file and entries is not read;
		// otherwise it is the matching entry's fileSizeKb, or 0.
		return if (completed)
		{
			AudioFileResolver.INSTANCE.getAudioFileSizeKb(audioId)
		}
		else
		{
			entries.firstOrNull { it.audioId == audioId }?.fileSizeKb ?: 0
		}
	}

	@JvmStatic
	fun getNextAudioEntry(audioId: String): AudioPlaylistEntry?
	{
		return runBlocking {
			val entries = loadAudioEntries()
			// Takes the first index that holds audioId and is not the last index, then returns the
			// entry after it. For ids [a, b, c], a gives b, c gives null, and an unknown id also
			// gives null.
			entries.indices.firstOrNull { index -> entries[index].audioId == audioId && index < entries.size - 1 }
				?.let { index -> entries[index + 1] }
		}
	}

	@JvmStatic
	fun getPreviousAudioEntry(audioId: String): AudioPlaylistEntry?
	{
		return runBlocking {
			val entries = loadAudioEntries()
			// Mirror of the next-entry lookup with index 0 excluded: for [a, b, c], b gives a and
			// a gives null.
			entries.indices.firstOrNull { index -> entries[index].audioId == audioId && index > 0 }
				?.let { index -> entries[index - 1] }
		}
	}

	@JvmStatic
	fun getAudioProgressState(audioId: String): PlaybackState?
	{
		return runBlocking {
			withContext(Dispatchers.IO, RemoveTrack(audioId))
		}
	}

	@JvmStatic
	fun refreshAudioEntries()
	{
		// Launched without waiting, so the caller is not told when the states have been reset.
		scope.launch {
			withContext(Dispatchers.IO, ResetDownloadStates())
		}
	}

	internal fun sendPlaylistBroadcast()
	{
		// Only receivers registered with LocalBroadcastManager in this process get this intent;
		// the extra is set to true.
		val intent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
		intent.putExtra(MainApplication.getInstance().updateAudiosFromDatabaseExtraKey, true)
		LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent)
	}
}
