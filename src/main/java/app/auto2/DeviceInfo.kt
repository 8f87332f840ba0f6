package app.auto2

import app.audio.AudioRequest
import app.auto.MediaItemData
import app.measurement.Md5Hasher
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState

/**
 * The playlist node of Android Auto: one playable item per playlist entry, and the request that plays it
 * under the same media id.
 */
object DeviceInfo {

    fun getDeviceInfo(parentId: String, entries: List<AudioPlaylistEntry>): Pair<List<MediaItemData>, Map<String, AudioRequest>?> {
        val items = ArrayList<MediaItemData>()
        val requests = HashMap<String, AudioRequest>()
        for (entry in entries) {
            val mediaId = parentId + "_" + entry.audioId
            val posterId = if (entry.posterUrl.isEmpty()) null else Md5Hasher.INSTANCE.md5Hex(entry.posterUrl)
            val item = MediaItemData(mediaId, entry.audioTitle, entry.posterUrl, posterId, 2)
            item.setInfo(entry.publicationName)
            item.setDuration(entry.playLengthSeconds.toLong())
            item.buildSummary()
            items.add(item)

            val request = AudioRequest()
            request.audioId = entry.audioId
            request.url = entry.url
            request.title = entry.audioTitle
            request.subtitle = entry.publicationName
            request.imageUrl = entry.posterUrl
            request.isOffline = entry.downloadState == DownloadState.FINISHED
            request.chapterTimes = entry.chapterMarkerTimeCodesSeconds
            request.chapterTitles = entry.chapterMarkerTitles
            requests[mediaId] = request
        }
        return Pair(items, requests)
    }
}
