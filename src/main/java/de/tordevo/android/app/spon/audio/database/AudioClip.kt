/*
 * Turns one clip's JSON object into a mutable AudioClip holder through the companion parse
 * function. Parse fills the fields straight from the JSON, converts the duration and joins the
 * flags into one string. Chapter data is filled in only when the lookup returns a pair. Fields
 * that parse never touches, such as progress, playState and position, keep their defaults until
 * other code sets them.
 */
package de.tordevo.android.app.spon.audio.database

import org.json.JSONException
import org.json.JSONObject
import app.playlist.ChapterLookup
import app.util2.StringUtils

class AudioClip {

    companion object {
        @Throws(JSONException::class)
        fun parse(clipObject: JSONObject): AudioClip {
            val audioClip = AudioClip()
            // getString throws JSONException when a key is missing, so every field read this way
            // is required and one missing key fails the whole clip.
            audioClip.id = clipObject.getString("id")
            audioClip.audioUrl = clipObject.getString("audioUrl")
            audioClip.downloadUrl = clipObject.getString("downloadUrl")
            audioClip.headline = clipObject.getString("headline")
            audioClip.kicker = clipObject.optString("kicker", "")
            audioClip.posterUrl = clipObject.getString("posterUrl")

            // Server API returns audio durations in milliseconds
            audioClip.duration = (clipObject.getLong("duration") / 1000).toInt()
            // The flags are joined with commas, so ["a","b","c"] gives "a,b,c" and an empty array
            // leaves the empty string.
            var flagString = ""
            val flagsArray = clipObject.getJSONArray("flags")
            for (i in 0 until flagsArray.length()) {
                flagsArray.getString(i)?.let {
                    if (!StringUtils.isNullOrEmpty(flagString)) {
                        flagString += ","
                    }
                    flagString += it
                }
            }
            audioClip.flags = flagString

            // optJSONArray yields null for a missing key; if parseChapters returns null, both
            // chapter lists stay null.
            val chapters = ChapterLookup.parseChapters(clipObject.optJSONArray("chapters"))
            if (chapters != null) {
                audioClip.chapters = chapters.first
                audioClip.chapterTimes = chapters.second
            }

            return audioClip
        }
    }

    var id = ""
    var audioUrl = ""
    var downloadUrl = ""
    var headline = ""
    var kicker = ""
    var posterUrl = ""
    var duration = 0
    var progress = 0

    var playState: PlaybackState = PlaybackState.UNPLAYED

    var flags = ""
    var position = 0
    var chapters: ArrayList<Int>? = null
    var chapterTimes: ArrayList<String>? = null
}
