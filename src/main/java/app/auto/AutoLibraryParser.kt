/*
 * Maps the JSON fetched for an Android Auto browse node onto a list of MediaItemData, paired with
 * a map of AudioRequest objects keyed by the same media ids when the node holds playable clips.
 * getChildren is the only public entry point. It first decides whether a large, unpaged result
 * should be split into page entries. Otherwise it strips any page postfix from the parent id and
 * dispatches on it to one builder. The list builders share helpers for clip ids, poster urls and
 * hashes, clip metadata and fallback titles, and catch parse errors per entry, logging them and
 * continuing with the rest. The ids they emit (podcast_, periodical_, issue_ and _page_ forms) are
 * the parent ids later passed back into getChildren.
 */
package app.auto

import de.android.elffreunde.R
import android.content.Context
import android.util.Log
import app.audio.AudioRequest
import app.util2.AudioUrlUtils
import app.measurement.Md5Hasher
import app.util2.StringUtils
import app.wrapper.AutoFlagsWrapper
import app.wrapper.StringsWrapper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.NoSuchAlgorithmException
import kotlin.math.ceil

/**
 * This class turns the JSON it is given into [MediaItemData] objects,
 * specifically for use on Android Auto.
 * It supports the following root category ids:
 *   "current": Split into two groups of clips
 *   "podcasts": Contains a list of shows
 *   "periodicals": Contains a list of periodicals grouped by volume, and an additional
 *                  "Latest issues" category
 *
 *   getChildren() determines what id was passed and builds the appropriate content based on that.
 */
internal object AutoLibraryParser {

    private const val TAG = "logging_audio_auto"

    /**
     * Reduces a paged id back to the id of the node it pages, so getChildren can dispatch on it;
     * for example "podcasts_page_2" becomes "podcasts". Ids without the postfix are returned
     * unchanged.
     */
    private fun stripPagePostfix(parentId: String): String {
        var strippedId = parentId
        if (parentId.contains("_page_")) {
            // If we are looking at paged content, discard the page postfix
            try {
                // Only the part before the first "_page_" is kept; anything after it, including
                // the page number, is discarded.
                val splitParentId = parentId.split("_page_").toTypedArray()
                strippedId = splitParentId[0]
            } catch (e: Exception) {
                Log.e(TAG, "Exception when parsing page postfix in parentId $parentId: ${e.localizedMessage}")
            }
        }
        return strippedId
    }

    /**
     * Builds one browse entry per page of 100 items instead of the items themselves, and returns
     * no audio requests because these entries are not playable. Each entry gets the id
     * "<id>_page_<n>". When getChildren receives such an id, needsPagination returns false because
     * the id contains "_page_", and stripPagePostfix routes it to the normal builder. For example,
     * a totalCount of 250 gives ceil(2.5) = 3 entries: "podcasts_page_1" to "podcasts_page_3".
     */
    private fun buildPagedItems(
        id: String,
        jsonObject: JSONObject,
        totalCount: Int,
        context: Context
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemData> = ArrayList()

        // All page entries share one poster. It comes from the first clip for podcast_ and issue_
        // ids, and is otherwise the placeholder id.
        val posters = getPodcastFallback(id, jsonObject)

        // Determine number of pages by dividing totalCount (x) by maxSize (100)
        val pageCount = ceil(totalCount / 100.0).toInt()

        val fallbackTitle = getFallbackTitle(id, jsonObject, context)

        for (i in 1..pageCount) {
            // With a non-empty fallback title, every page shows that title and carries "n/total"
            // as its summary. With an empty one, "n/total" becomes the title itself and there is
            // no summary.
            val displayTitle = if (!StringUtils.isNullOrEmpty(fallbackTitle)) {
                fallbackTitle
            } else {
                "$i/$pageCount"
            }

            val summary = if (!StringUtils.isNullOrEmpty(fallbackTitle)) {
                "$i/$pageCount"
            } else {
                null
            }

            val pagedId = "${id}_page_$i"
            val mediaItemData = MediaItemData(pagedId, displayTitle, posters.first, posters.second, 1)
            mediaItemData.setSummary(summary)
            // Only pages of the podcasts list or of a periodical volume are marked browsable;
            // other paged nodes keep the default MediaItemData sets.
            mediaItemData.setBrowsable(id == "podcasts" || id.startsWith("periodical_"))
            mediaItems.add(mediaItemData)
        }

        return Pair(mediaItems, null)
    }

    /**
     * Returns the JSON object at the given index of the fetched list. A list that is too short
     * yields an empty JSONObject instead of an index error, so later getJSONArray or getInt calls
     * fail with a JSONException that the callers already catch and log. The element is cast
     * without a check, so a non-JSONObject element throws ClassCastException here.
     */
    private fun getJsonObjectAt(jsonObjects: List<*>, position: Int = 0): JSONObject {
        if (jsonObjects.size < position + 1) {
            Log.e(TAG,"Error when trying to retrieve jsonObject at index $position for parsing! Falling back to empty JSONObject")
            return JSONObject()
        }
        return (jsonObjects[position] as JSONObject)
    }

    /**
     * Reads totalCount and returns 0 when it is missing or not numeric. A count of 0 gives
     * buildPagedItems zero pages.
     */
    private fun parseTotalCount(jsonObject: JSONObject): Int {
        var result = 0
        try {
            result = jsonObject.getInt("totalCount")
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException when parsing Android Auto totalCount: {${ex.message}}")
        } catch (ex: Exception) {
            Log.e(TAG, "Exception when parsing Android Auto totalCount: {${ex.message}}")
        }
        return result
    }

    /**
     * Uses the clip's own id only when hasAccess is present and true. Otherwise, and when the id
     * is missing or empty, it falls back to StringUtils.randomAlphanumeric(8), so each clip still
     * gets a usable key for both its MediaItemData and its AudioRequest.
     */
    private fun parseClipId(jsonObject: JSONObject): String {
        var id = ""
        try {
            if (jsonObject.has("hasAccess") && jsonObject.getBoolean("hasAccess")) {
                id = jsonObject.getString("id")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "JSONException when parsing a clip id: {${ex.message}}")
        }

        if (StringUtils.isNullOrEmpty(id)) {
            id = StringUtils.randomAlphanumeric(8)
        }
        return id
    }

    /**
     * Turns the "clips" array into playable items and a parallel map of AudioRequest objects keyed
     * by "clip_<id>". It serves both the two "current" groups and the children of an issue_ node.
     * A missing array gives two empty collections. A malformed clip is logged and skipped without
     * stopping the loop.
     */
    private fun buildCurrentClips(
            jsonObject: JSONObject,
            trackingParameter: String,
            flagsWrapper: AutoFlagsWrapper,
            context: Context
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>> {
        val mediaItems: MutableList<MediaItemData> = ArrayList()
        val audioRequests: MutableMap<String, AudioRequest> = HashMap()

        var clips: JSONArray? = null
        try {
            clips = jsonObject.getJSONArray("clips")
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException when parsing Android Auto current clips: {${ex.message}}")
        }
        if (clips != null) {
            val clipCount = clips.length()
            // The headline, prefixed by the clip's flags when it carries any
            var title = ""
            for (i in 0 until clipCount) {
                try {
                    val currentClipObject = clips.get(i) as JSONObject
                    val clipId = parseClipId(currentClipObject)
                    // This identifier is shared by the media item and the audio request map. If
                    // two clips resolve to the same id, the later AudioRequest replaces the
                    // earlier one, while both media items stay in the list.
                    val clipIdentifier = "clip_" + clipId
                    val audioUrl = if (currentClipObject.has("audioUrl")) {
                        currentClipObject.getString("audioUrl")
                    } else {
                        ""
                    }

                    // The tracking parameter is appended to the url through AudioUrlUtils; a clip
                    // without audioUrl goes through with an empty string.
                    val normalizedAudioUrl = AudioUrlUtils.appendParameters(audioUrl, arrayOf(trackingParameter))

                    val headline =
                            if (currentClipObject.has("headline")) currentClipObject.getString("headline") else context.getString(R.string.auto_unknown_title)
                    val kicker =
                            if (currentClipObject.has("kicker")) currentClipObject.getString("kicker") else ""
                    val posterData = parsePosterData(currentClipObject)
                    title = headline
                    if (currentClipObject.has("flags")) {
                        // The flag prefix only changes the shown title; the AudioRequest below
                        // still gets the bare headline.
                        title = flagsWrapper.parseFlags(currentClipObject.getJSONArray("flags")) + headline
                    }
                    val currentClip = MediaItemData(clipIdentifier, title, posterData.first, posterData.second, 2)
                    // Kicker, publishDate and duration are copied before buildSummary, so the
                    // summary can draw on them.
                    applyClipMetadata(currentClipObject, currentClip)
                    currentClip.buildSummary()
                    mediaItems.add(currentClip)

                    val audioRequest = AudioRequest()
                    audioRequest.setUrl(normalizedAudioUrl)
                    audioRequest.setTitle(headline)
                    audioRequest.setSubtitle(kicker)
                    audioRequest.setArtUri(posterData.first)
                    // Every request starts out unavailable; nothing in this object changes that
                    // flag.
                    audioRequest.setAvailable(false)
                    audioRequests[clipIdentifier] = audioRequest
                } catch (ex: JSONException) {
                    Log.e(TAG, "JSONException when parsing an Android Auto current clip: {${ex.message}}")
                } catch (ex: Exception) {
                    Log.e(TAG, "Exception when parsing an Android Auto current clip: {${ex.message}}")
                }

            }
        }

        return Pair(mediaItems, audioRequests)
    }

    /**
     * Returns the poster url and id pair for paged podcast_ and issue_ nodes, taken from the first
     * clip. Any other id, or a missing or empty clips array, falls back to no url and the
     * "poster_placeholder_id" id.
     */
    private fun getPodcastFallback(parentId: String, jsonObject: JSONObject): Pair<String?, String?> {
        if (parentId.startsWith("podcast_") || parentId.startsWith("issue_")) {
            try {
                val firstObject = (jsonObject.getJSONArray("clips")[0] as JSONObject)
                return parsePosterData(firstObject)
            } catch (ex: JSONException) {
                Log.e(TAG, "JSONException when parsing fallback title prefix for podcast clips: {${ex.message}}")
            } catch (ex: Exception) {
                Log.e(TAG, "Exception when parsing fallback title prefix for podcast clips: {${ex.message}}")
            }
        }
        return Pair(null, "poster_placeholder_id")
    }

    /**
     * Picks the title used for page entries. The fixed root ids map to string resources. For
     * podcast_, periodical_ and issue_ ids it reads the kicker, volume or issueTitle of the first
     * element in the JSON. If that lookup fails, or the id is unknown, it ends with the
     * unknown-title resource. A JSON value that is an empty string is returned as is, which makes
     * buildPagedItems use "n/total" titles.
     */
    private fun getFallbackTitle(parentId: String, jsonObject: JSONObject, context: Context): String {
        when (parentId) {
            "current" -> return context.getResources().getString(R.string.menu_item_title_current)
            "podcasts" -> return context.getResources().getString(R.string.menu_item_title_podcasts)
            "periodicals" -> return context.getResources().getString(R.string.menu_item_title_periodicals)
            "playlist" -> return context.getResources().getString(R.string.auto_root_level_title_playlist)
            "latest_issues" -> return context.getResources().getString(R.string.auto_latest_issues)
        }
        if (parentId.startsWith("podcast_")) {
            try {
                val firstObject = (jsonObject.getJSONArray("clips")[0] as JSONObject)
                return firstObject.getString("kicker")
            } catch (ex: JSONException) {
                Log.e(TAG, "JSONException when parsing fallback title prefix for podcast clips: {${ex.message}}")
            } catch (ex: Exception) {
                Log.e(TAG, "Exception when parsing fallback title prefix for podcast clips: {${ex.message}}")
            }
        }
        if (parentId.startsWith("periodical_")) {
            try {
                val firstObject = (jsonObject.getJSONArray("issues")[0] as JSONObject)
                return firstObject.getString("volume")
            } catch (ex: JSONException) {
                Log.e(TAG, "JSONException when parsing fallback title prefix for a single Android Auto periodical: {${ex.message}}")
            } catch (ex: Exception) {
                Log.e(TAG, "Exception when parsing fallback title prefix for a single Android Auto periodical: {${ex.message}}")
            }
        }
        if (parentId.startsWith("issue_")) {
            try {
                val firstObject = (jsonObject.getJSONArray("clips")[0] as JSONObject)
                return firstObject.getString("issueTitle")
            } catch (ex: JSONException) {
                Log.e(TAG, "JSONException when parsing fallback title prefix for a single Android Auto issue: {${ex.message}}")
            } catch (ex: Exception) {
                Log.e(TAG, "Exception when parsing fallback title prefix for a single Android Auto issue: {${ex.message}}")
            }
        }
        return context.getResources().getString(R.string.auto_unknown_title)
    }

    /**
     * Builds the periodicals root. A browsable "latest_issues" entry always comes first, even when
     * the periodicals array is missing. Each volume of each periodical then gets its own browsable
     * entry, grouped under the periodical's title. No audio requests are produced.
     */
    private fun buildPeriodicals(
            jsonObject: JSONObject,
            context: Context
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemData> = ArrayList()

        // Add fallback containing latest issues
        val fallbackTitle = context.resources.getString(R.string.auto_latest_issues)
        val fallbackItem = MediaItemData("latest_issues", fallbackTitle, null, "poster_placeholder_id", 1)
        fallbackItem.setBrowsable(true)
        mediaItems.add(fallbackItem)

        var periodicals: JSONArray? = null
        try {
            periodicals = jsonObject.getJSONArray("periodicals")
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException when parsing Android Auto periodicals: {${ex.message}}")
        }
        if (periodicals != null) {
            val periodicalCount = periodicals.length()
            for (i in 0 until periodicalCount) {
                try {
                    val periodicalObject = periodicals.get(i) as JSONObject
                    // Periodicals without an id are skipped, because the id is part of every
                    // volume entry's media id.
                    val periodicalId = if (periodicalObject.has("periodical")) {
                        periodicalObject.getString("periodical")
                    } else {
                        ""
                    }
                    if (StringUtils.isNullOrEmpty(periodicalId)) {
                        Log.e(TAG, "id for periodical is empty; skipping")
                        continue
                    }

                    val titlePrefix = if (periodicalObject.has("title")) {
                        periodicalObject.getString("title")
                    } else {
                        context.resources.getString(R.string.auto_unknown_title)
                    }
                    val volumes = if (periodicalObject.has("volumes")) {
                        periodicalObject.getJSONArray("volumes")
                    } else {
                        null
                    }
                    if (volumes != null) {
                        val volumeCount = volumes.length()
                        for (j in 0 until volumeCount) {
                            // Volumes are read with toString, so numeric and string volume values
                            // both work.
                            val volumeName = volumes.get(j).toString()
                            // For example, periodical "abc" with volume "12" gives the id
                            // "periodical_abc_12". getChildren routes that id to
                            // buildPeriodicalIssues.
                            val titleJoin = "periodical_${periodicalId}_$volumeName"

                            val periodicalMediaItem = MediaItemData(titleJoin, volumeName, null, "poster_placeholder_id", 1)
                            periodicalMediaItem.setGroupTitle(titlePrefix)
                            periodicalMediaItem.setBrowsable(true)
                            mediaItems.add(periodicalMediaItem)
                        }
                    }
                } catch (ex: JSONException) {
                    Log.e(TAG, "JSONException when parsing an Android Auto periodical: {${ex.message}}")
                } catch (ex: Exception) {
                    Log.e(TAG, "Exception when parsing an Android Auto periodical: {${ex.message}}")
                }

            }
        }

        return Pair(mediaItems, null)
    }

    /**
     * Same clip-to-item and AudioRequest mapping as buildCurrentClips, applied to the clips of one
     * podcast_ node. Items and requests share the "clip_<id>" key, and a clip that fails to parse
     * is logged and left out.
     */
    private fun buildPodcastClips(
            jsonObject: JSONObject,
            trackingParameter: String,
            flagsWrapper: AutoFlagsWrapper,
            context: Context
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemData> = ArrayList()
        val audioRequests: MutableMap<String, AudioRequest> = HashMap()

        var clips: JSONArray? = null
        try {
            clips = jsonObject.getJSONArray("clips")
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException when parsing Android Auto podcast clips: {${ex.message}}")
        }
        if (clips != null) {
            val clipCount = clips.length()
            for (i in 0 until clipCount) {
                try {
                    val currentClipObject = clips.get(i) as JSONObject
                    val clipIdentifier = ("clip_"
                            + parseClipId(currentClipObject))

                    val audioUrl = if (currentClipObject.has("audioUrl")) currentClipObject.getString("audioUrl") else ""
                    val normalizedAudioUrl = AudioUrlUtils.appendParameters(audioUrl, arrayOf(trackingParameter))
                    val headline = if (currentClipObject.has("headline")) {
                        currentClipObject.getString("headline")
                    } else {
                        context.resources.getString(R.string.auto_unknown_title)
                    }
                    val kicker = if (currentClipObject.has("kicker")) currentClipObject.getString("kicker") else ""
                    val posterData = parsePosterData(currentClipObject)
                    // A flags array puts the output of flagsWrapper.parseFlags in front of the
                    // headline; the AudioRequest title stays the plain headline.
                    val title = if (currentClipObject.has("flags")) flagsWrapper.parseFlags(currentClipObject.getJSONArray("flags")) + headline else headline
                    val currentClip = MediaItemData(clipIdentifier, title, posterData.first, posterData.second, 2)
                    applyClipMetadata(currentClipObject, currentClip)
                    currentClip.buildSummary()
                    mediaItems.add(currentClip)

                    val audioRequest = AudioRequest()
                    audioRequest.setUrl(normalizedAudioUrl)
                    audioRequest.setTitle(headline)
                    audioRequest.setSubtitle(kicker)
                    audioRequest.setArtUri(posterData.first)
                    audioRequest.setAvailable(false)
                    audioRequests[clipIdentifier] = audioRequest
                } catch (ex: JSONException) {
                    Log.e(TAG, "JSONException when parsing an Android Auto podcast clip: {${ex.message}}")
                } catch (ex: Exception) {
                    Log.e(TAG, "Exception when parsing an Android Auto podcast clip: {${ex.message}}")
                }
            }
        }

        return Pair(mediaItems, audioRequests)
    }

    /**
     * Lists the shows of the podcasts root as entries with ids "podcast_<id>", which getChildren
     * later sends to buildPodcastClips. Shows without an id, or whose totalClips is missing or 0,
     * are left out. No audio requests are produced.
     */
    private fun buildPodcasts(
            jsonObject: JSONObject,
            context: Context
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemData> = ArrayList()

        var podcasts: JSONArray? = null
        try {
            podcasts = jsonObject.getJSONArray("podcasts")
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException when parsing Android Auto podcasts: {${ex.message}}")
        }
        if (podcasts != null) {
            val podcastCount = podcasts.length()
            for (i in 0 until podcastCount) {
                try {
                    val podcastObject = podcasts.get(i) as JSONObject
                    val titleJoin = if (podcastObject.has("id")) ("podcast_" + podcastObject.getString("id")) else ""
                    if (StringUtils.isNullOrEmpty(titleJoin)) {
                        Log.e(TAG, "id for podcast is empty; skipping")
                        continue
                    }

                    val displayTitle = if (podcastObject.has("title")) podcastObject.getString("title") else context.resources.getString(R.string.auto_unknown_title)
                    val clipCount = if (podcastObject.has("totalClips")) podcastObject.getInt("totalClips") else 0
                    if (clipCount == 0) {
                        // Here we actively skip the collection instead of showing a placeholder
                        Log.d(TAG, "Found no entries in podcast \"$displayTitle\"; excluding podcast from list.")
                        continue
                    }

                    val posterData = parsePosterData(podcastObject)
                    // The summary is the plural resource for the clip count, with the count passed
                    // both as quantity and as format argument; for example, 5 clips picks the
                    // "other" form filled with 5.
                    val currentClip = MediaItemData(titleJoin, displayTitle!!, posterData.first, posterData.second, 1)
                    currentClip.setSummary(context.resources.getQuantityString(R.plurals.auto_podcast_clips, clipCount, clipCount))
                    mediaItems.add(currentClip)
                } catch (ex: JSONException) {
                    Log.e(TAG, "JSONException when parsing an Android Auto podcast: {${ex.message}}")
                } catch (ex: Exception) {
                    Log.e(TAG, "Exception when parsing an Android Auto podcast: {${ex.message}}")
                }

            }
        }

        return Pair(mediaItems, null)
    }

    /**
     * Returns the poster url and a hash-based poster id. imageUrl is preferred, and posterUrl is
     * read only when imageUrl is missing or empty. The id is the MD5 hex of whichever url was
     * chosen, so the same url always maps to the same id. With neither url present, both halves of
     * the pair are null.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun parsePosterData(jsonObject: JSONObject): Pair<String?, String?> {
        var posterUrl: String? = null
        var posterId: String? = null

        if (jsonObject.has("imageUrl")) {
            try {
                posterUrl = jsonObject.getString("imageUrl")
            } catch (ex: JSONException) {
                Log.e(TAG, "JSONException when parsing imageUrl: {${ex.message}}")
            }
        }

        if (StringUtils.isNullOrEmpty(posterUrl) && jsonObject.has("posterUrl")) {
            try {
                Log.d(TAG, "imageUrl was empty, falling back to posterUrl")
                posterUrl = jsonObject.getString("posterUrl")
            } catch (ex: JSONException) {
                Log.e(TAG, "JSONException when parsing posterUrl: {${ex.message}}")
            }
        }

        if (!StringUtils.isNullOrEmpty(posterUrl)) {
            posterId = Md5Hasher.INSTANCE.md5Hex(posterUrl!!)
        }

        Log.d(TAG, "Parsed poster data: $posterUrl -> $posterId")
        return Pair(posterUrl, posterId)
    }

    /**
     * Lists the issues of a periodical volume, and of the latest_issues node, as entries with ids
     * "issue_<id>". getChildren routes those ids to buildCurrentClips. Issues without an id are
     * skipped. No audio requests are produced.
     */
    private fun buildPeriodicalIssues(
            jsonObject: JSONObject
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemData> = ArrayList()

        var issues: JSONArray? = null
        try {
            issues = jsonObject.getJSONArray("issues")
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException when parsing issues for a single Android Auto periodical for specific volume: {${ex.message}}")
        }
        if (issues != null) {
            val issuesCount = issues.length()
            for (i in 0 until issuesCount) {
                try {
                    val periodicalObject = issues.get(i) as JSONObject
                    val periodicalId = if (periodicalObject.has("id")) periodicalObject.getString("id") else ""
                    if (StringUtils.isNullOrEmpty(periodicalId)) {
                        Log.e(TAG, "id for single periodical is empty; skipping")
                        continue
                    }

                    val volumeName = if (periodicalObject.has("volume")) periodicalObject.getString("volume") else ""

                    val issueName = if (periodicalObject.has("issue")) periodicalObject.getString("issue") else ""

                    val posterData = parsePosterData(periodicalObject)
                    val titleJoin = "issue_" + periodicalId
                    // Missing volume or issue fields become empty parts; for example volume "12"
                    // and issue "3" give "12/3", and a missing issue gives "12/".
                    val displayTitle = "$volumeName/$issueName"
                    val periodicalMediaItem = MediaItemData(titleJoin, displayTitle, posterData.first, posterData.second, 1)
                    mediaItems.add(periodicalMediaItem)
                } catch (ex: JSONException) {
                    Log.e(TAG, "JSONException when parsing an issue for a single Android Auto periodical for specific volume: {${ex.message}}")
                } catch (ex: Exception) {
                    Log.e(TAG, "Exception when parsing an issue for a single Android Auto periodical for specific volume: {${ex.message}}")
                }
            }
        }

        return Pair(mediaItems, null)
    }

    /**
     * Builds the "current" node from two fetched objects. Index 0 fills the current group and
     * index 1 fills the older group, whose title resource id comes from stringsWrapper. If the
     * second object is absent, getJsonObjectAt supplies an empty one, so the older group is simply
     * empty.
     */
    private fun buildCurrent(
            jsonObjects: List<*>,
            trackingParameter: String,
            flagsWrapper: AutoFlagsWrapper,
            stringsWrapper: StringsWrapper,
            context: Context
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>> {
        val currentClips = buildCurrentClips(getJsonObjectAt(jsonObjects, 0), trackingParameter, flagsWrapper, context)
        val olderClips = buildCurrentClips(getJsonObjectAt(jsonObjects, 1), trackingParameter, flagsWrapper, context)

        val currentTitle = context.getString(R.string.auto_current_group)
        val olderTitle = context.getString(stringsWrapper.getCurrentGroupResId())

        // Apply group titles to each set
        for (clipMediaItemData in currentClips.first) {
            clipMediaItemData.setGroupTitle(currentTitle)
        }

        for (clipMediaItemData in olderClips.first) {
            clipMediaItemData.setGroupTitle(olderTitle)
        }

        // Merge the two pairs
        val mediaItemData = currentClips.first + olderClips.first
        // Map plus keeps the later map's entry for a duplicate key, so an older clip sharing an id
        // with a current one supplies the request. The cast relies on the merged map being a
        // HashMap subtype.
        val audioRequestData = (currentClips.second + olderClips.second) as HashMap<String, AudioRequest>
        return Pair(mediaItemData, audioRequestData)
    }

    /**
     * Copies optional clip fields onto the item when present. A present but non-numeric
     * publishDate or duration throws JSONException, which the calling loop catches, dropping that
     * whole clip.
     */
    @Throws(JSONException::class)
    private fun applyClipMetadata(
            clipObject: JSONObject,
            item: MediaItemData
    ) {
        if (clipObject.has("kicker")) {
            val clipKicker = clipObject.getString("kicker")
            item.setInfo(clipKicker)
        }

        if (clipObject.has("publishDate")) {
            item.setPlayCount(clipObject.getInt("publishDate"))
        }

        if (clipObject.has("duration")) {
            item.setDuration(clipObject.getLong("duration"))
        }
    }

    /**
     * Returns true only when all of the following hold: the id has no page postfix, exactly one
     * JSON object was fetched, totalCount exceeds 100, and pageSize is none of 10, 20 or 2. For
     * example, totalCount 250 with pageSize 50 pages the result, while pageSize 20 or totalCount
     * 100 does not. A missing or non-numeric totalCount or pageSize makes the result false.
     */
    private fun needsPagination(parentId: String, jsonObjects: List<*>): Boolean {
        var result = false
        val isUnpaged = !parentId.contains("_page_")
        try {
            val jsonObject = getJsonObjectAt(jsonObjects)
            val totalCount = jsonObject.getInt("totalCount")
            val pageSize = jsonObject.getInt("pageSize")
            if (isUnpaged && jsonObjects.size == 1) {
                if (totalCount > 100 && pageSize != 10 && pageSize != 20 && pageSize != 2) {
                    result = true
                }
            }
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException when determining pagination need: {${ex.message}}")
        }

        return result
    }

    /**
     * Entry point that returns the child items for a browse id, plus audio requests for nodes that
     * hold clips. Oversized unpaged results become page entries first. Otherwise the page postfix
     * is stripped and the id is dispatched. Exact root ids are matched before prefixes, and an
     * unknown id gives an empty list with no request map.
     */
    fun getChildren(
            parentId: String,
        jsonObjects: List<*>,
            trackingParameter: String,
            autoJsonFlagsWrapper: AutoFlagsWrapper,
            stringsWrapper: StringsWrapper,
            context: Context
    ): Pair<List<MediaItemData>, Map<String, AudioRequest>?> {
        if (needsPagination(parentId, jsonObjects)) {
            // Determine the total amount of items to paginate
            val totalCount = parseTotalCount(getJsonObjectAt(jsonObjects))
            // The returned page ids keep the original parent id as their prefix, so a page request
            // dispatches to the same builder as the unpaged id.
            return buildPagedItems(parentId, getJsonObjectAt(jsonObjects), totalCount, context)
        }

        val parsedParentId = stripPagePostfix(parentId)

        return when (parsedParentId) {
            "current" -> buildCurrent(jsonObjects, trackingParameter, autoJsonFlagsWrapper, stringsWrapper, context)
            "podcasts" -> buildPodcasts(getJsonObjectAt(jsonObjects), context)
            "periodicals" -> buildPeriodicals(getJsonObjectAt(jsonObjects), context)
            else -> when {
                parsedParentId.startsWith("podcast_") -> buildPodcastClips(getJsonObjectAt(jsonObjects), trackingParameter, autoJsonFlagsWrapper, context)
                parsedParentId.startsWith("periodical_") -> buildPeriodicalIssues(getJsonObjectAt(jsonObjects))
                // Issue ids reuse the current-clips builder without group titles, since the issue
                // JSON carries its clips in the same "clips" array.
                parsedParentId.startsWith("issue_") -> buildCurrentClips(getJsonObjectAt(jsonObjects), trackingParameter, autoJsonFlagsWrapper, context)
                // latest_issues is not a prefix form, so it is matched here by equality and served
                // by the same issue builder as a periodical volume.
                parsedParentId == "latest_issues" -> buildPeriodicalIssues(getJsonObjectAt(jsonObjects))
                else -> Pair(ArrayList<MediaItemData>(), null)
            }
        }
    }
}
