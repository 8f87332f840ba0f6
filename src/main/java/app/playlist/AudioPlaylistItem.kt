/*
 * Holds a flat, mutable view of one playlist entry, which fromPlaylistEntry builds by copying
 * fields from an AudioPlaylistEntry. Every property has a default, so fields the mapping does not
 * set, such as progressPercent and downloaded, keep those defaults.
 */
package app.playlist

import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.PlaybackState

class AudioPlaylistItem {

    var id: String = ""
    var title: String = ""
    var downloadState: DownloadState = DownloadState.NOT_DOWNLOADED
    var url: String = ""
    var subtitle: String = ""
    var filePath: String = ""
    var duration: Int = 0
    var position: Int = 0
    var playState: PlaybackState = PlaybackState.UNPLAYED
    var order: Int = 0
    var bookmarked: Boolean = false
    var categories: List<String>? = null
    var progressPercent: Int = -1
    var downloaded: Boolean = false
    var chapters: ArrayList<Int>? = null
    var bookmarks: ArrayList<String>? = null

    companion object {
        /**
         * Creates a new item on each call and only reads from the source entry.
         */
        fun fromPlaylistEntry(audioPlaylistEntry: AudioPlaylistEntry): AudioPlaylistItem {
            val item = AudioPlaylistItem()
            item.id = audioPlaylistEntry.audioId
            item.title = audioPlaylistEntry.audioTitle
            item.downloadState = audioPlaylistEntry.downloadState
            item.url = audioPlaylistEntry.url
            item.subtitle = audioPlaylistEntry.publicationName
            item.filePath = audioPlaylistEntry.posterUrl
            item.duration = audioPlaylistEntry.playLengthSeconds
            item.position = audioPlaylistEntry.currentPositionSeconds
            item.playState = audioPlaylistEntry.progressState
            item.order = audioPlaylistEntry.fileSizeKb
            item.bookmarked = audioPlaylistEntry.isAudioPlus
            // split never returns an empty list: flags "a,b" gives ["a", "b"], and a value with no
            // comma gives a one-element list, so categories is never null after this mapping.
            item.categories = audioPlaylistEntry.flags.split(",")
            item.chapters = audioPlaylistEntry.chapterMarkerTimeCodesSeconds
            item.bookmarks = audioPlaylistEntry.chapterMarkerTitles

            return item
        }
    }
}
