package app.playlist

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chapters of an audio: the page and the playlist-sync server send them as a JSON array of
 * `{"title": …, "timeCode": start in seconds}`; the app keeps them as two lists (start seconds, titles).
 */
object ChapterLookup {

    /** @return (start seconds, titles) in the order of the array, or null when there are no chapters */
    @JvmStatic
    fun parseChapters(chapters: JSONArray?): Pair<ArrayList<Int>, ArrayList<String>>? {
        if (chapters == null || chapters.length() == 0) {
            return null
        }
        val timeCodes = ArrayList<Int>()
        val titles = ArrayList<String>()
        for (i in 0 until chapters.length()) {
            val chapter = chapters.optJSONObject(i) ?: continue
            timeCodes.add(chapter.optInt("timeCode", 0))
            titles.add(chapter.optString("title", ""))
        }
        return Pair(timeCodes, titles)
    }

    /** The inverse of [parseChapters], for the upload of the playlist. */
    @JvmStatic
    fun buildChapters(titles: List<*>?, timeCodes: List<*>?): JSONArray {
        val chapters = JSONArray()
        if (titles == null || timeCodes == null) {
            return chapters
        }
        for (i in 0 until minOf(titles.size, timeCodes.size)) {
            val chapter = JSONObject()
            chapter.put("title", titles[i])
            chapter.put("timeCode", timeCodes[i])
            chapters.put(chapter)
        }
        return chapters
    }

    /** @return the title of the last chapter that starts at or before [seconds], or null */
    @JvmStatic
    fun findChapterTitle(titles: List<String>?, markers: List<Int>?, seconds: Int): String? {
        if (titles == null || markers == null) {
            return null
        }
        var title: String? = null
        for (i in 0 until minOf(titles.size, markers.size)) {
            if (markers[i] <= seconds) {
                title = titles[i]
            }
        }
        return title
    }
}
