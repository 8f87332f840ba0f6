/*
 * Serves the Android Auto media-browser tree: fillResult routes each parentId to a fixed root
 * menu, a single fallback item, a time-limited cache, a subclass-supplied playlist or remote JSON
 * endpoints. Remote loads run on a coroutine scope, await each Volley request through a
 * continuation, pass the bodies to AutoLibraryParser and finish in AutoImageProvider, whose
 * Listener converts the items and sends the detached result. Along the way three insertion-ordered
 * maps fill up: parsed AudioRequests by parentId, MediaItemData by mediaId and cached item lists
 * by parentId. These maps then answer lookups by mediaId, audio id and free-text query.
 */
package app.auto

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import app.audio.AudioRequest
import app.network.JsonRequest
import app.network.RequestFlag
import app.network.RequestQueue
import app.playback.CacheEntry
import de.android.elffreunde.R
import app.url.UrlWrapper
import app.util2.FeatureFlags
import app.util2.StringUtils
import app.wrapper.AutoFlagsWrapper
import app.wrapper.StringsWrapper
import com.android.volley.Response
import com.android.volley.VolleyError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Subclasses supply the flags, image authority, tracking parameter, playlist loading and any extra
 * root entries.
 */
abstract class MediaCache {
    private val urlWrapper: UrlWrapper
    private val stringsWrapper: StringsWrapper
    private val scope: CoroutineScope
    /**
     * Parent id to the AudioRequest the parser produced for it; written on the main thread in
     * loadChildren and read by findMatch, getAudioRequest and findParentId.
     */
    private val children: MutableMap<String, AudioRequest>
    /**
     * Media id to MediaItemData, filled by ImagesCallback for each remotely loaded item so
     * getMediaItem can resolve a selection later.
     */
    private val items: MutableMap<String, MediaItemData>
    /**
     * Parent id to a timed list of MediaItems; stored only when every request of a load succeeded,
     * and wiped whenever the browse root is requested.
     */
    private val cache: MutableMap<String, CacheEntry>
    /**
     * At 4 or more the browse root shows the real menu; any lower value shows only the single
     * fallback item.
     */
    private var cacheLevel = 4

    constructor(urlWrapper: UrlWrapper, stringsWrapper: StringsWrapper) {
        this.urlWrapper = urlWrapper
        this.stringsWrapper = stringsWrapper
        scope = CoroutineScope(Dispatchers.Default)
        // Insertion order decides which entry findMatch and findParentId return when several
        // qualify.
        children = LinkedHashMap()
        items = LinkedHashMap()
        cache = LinkedHashMap()
    }

    /**
     * Finishes a root-menu load: converts and sends the items without caching them or registering
     * them in the items map.
     */
    private class RootCallback(
        items: ArrayList<MediaItemData>,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
    ) : Listener {
        private val items: ArrayList<MediaItemData>
        private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>

        init {
            this.items = items
            this.result = result
        }

        override fun onUpdate() {
            Log.d("logging_audio_auto", "onImagesProvided for rootChildren")
            val mediaItems: ArrayList<MediaBrowserCompat.MediaItem> = ArrayList<MediaBrowserCompat.MediaItem>()
            for (item in items) {
                mediaItems.add(item.toMediaItem())
            }
            result.sendResult(mediaItems)
        }
    }

    /**
     * Finishes a remote load once images are provided; cacheable is false when any request for the
     * parent failed, so a partial list is sent but not stored.
     */
    private class ImagesCallback(
        items: List<MediaItemData>,
        mediaCache: MediaCache,
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
        private val cacheable: Boolean
    ) : Listener {
        private val items: List<MediaItemData>
        private val mediaCache: MediaCache
        private val parentId: String
        private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>

        init {
            this.items = items
            this.mediaCache = mediaCache
            this.parentId = parentId
            this.result = result
        }

        override fun onUpdate() {
            Log.d("logging_audio_auto", "onImagesProvided")
            val mediaItems: ArrayList<MediaBrowserCompat.MediaItem> = ArrayList<MediaBrowserCompat.MediaItem>()
            for (item in items) {
                mediaItems.add(item.toMediaItem())
                // Keyed by mediaId, so a later item with the same id replaces the earlier one.
                mediaCache.getItems().put(item.getMediaId(), item)
            }
            // cached for 30 minutes
            if (cacheable) mediaCache.cache.put(parentId, CacheEntry(mediaItems, 1800000L))
            result.sendResult(mediaItems)
        }
    }

    /**
     * Resumes the suspended requestJson with the response body; VolleyFailure covers the error
     * side, so the continuation is resumed by whichever callback Volley delivers.
     */
    private class VolleySuccess(url: String, cont: Continuation<JSONObject?>) : Response.Listener<JSONObject?> {
        private val cont: Continuation<JSONObject?>
        private val url: String

        init {
            this.url = url
            this.cont = cont
        }

        override fun onResponse(response: JSONObject?) {
            deliver(response)
        }

        private fun deliver(obj: JSONObject?) {
            Log.d("logging_audio_auto", "Received Android Auto volley result for url == " + url + ": " + obj)
            cont.resume(obj)
        }
    }

    private class VolleyFailure(url: String, cont: Continuation<JSONObject?>) : Response.ErrorListener {
        private val cont: Continuation<JSONObject?>
        private val url: String

        init {
            this.url = url
            this.cont = cont
        }

        override fun onErrorResponse(error: VolleyError?) {
            Log.d("logging_audio_auto", "error retrieving Android Auto volley result for url == " + url + ": " + error)
            // Resuming with null instead of an exception lets loadChildren carry on with the
            // remaining URLs and mark the load as failed.
            cont.resume(null)
        }
    }

    abstract fun getFlagsWrapper(): AutoFlagsWrapper

    abstract fun getImagesAuthority(context: Context): String

    abstract fun getTrackingParameter(): String

    /**
     * Receives any parentId containing "playlist" that the cache did not answer; the result
     * arrives undetached, so an implementation that answers later must detach it itself.
     */
    abstract fun loadPlaylist(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, context: Context)

    abstract fun addRootItems(items: ArrayList<MediaItemData>)

    private fun loadRootChildren(result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, context: Context) {
        // Detaching is required because the result is sent from the image callback after this
        // method has returned.
        result.detach()
        val titles: ArrayList<MediaItemData> = buildRootItems(context)
        AutoImageProvider().provideImages(titles, RootCallback(titles, result), context, getImagesAuthority(context))
    }

    private fun buildRootItems(context: Context): ArrayList<MediaItemData> {
        val titles: ArrayList<MediaItemData> = ArrayList<MediaItemData>()
        val currentTitle: String = context.getString(R.string.menu_item_title_current)
        val currentItem = MediaItemData("current", currentTitle, null, "poster_current_id", 1)
        titles.add(currentItem)
        val podcastsTitle: String = context.getString(R.string.menu_item_title_podcasts)
        val podcastsItem = MediaItemData("podcasts", podcastsTitle, null, "poster_podcasts_id", 1)
        // Of the three fixed entries only podcasts is marked browsable here.
        podcastsItem.setBrowsable(true)
        titles.add(podcastsItem)
        val periodicalsTitle: String = context.getString(R.string.menu_item_title_periodicals)
        val periodicalsItem = MediaItemData("periodicals", periodicalsTitle, null, "poster_periodicals_id", 1)
        titles.add(periodicalsItem)
        // Subclasses may append or change entries before images are requested for the whole list.
        addRootItems(titles)
        return titles
    }

    fun clearCache() {
        // Stops coroutines launched by loadChildren that are still running before the maps are
        // emptied.
        scope.cancel()
        cache.clear()
        children.clear()
        items.clear()
    }

    fun fillResult(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, context: Context) {
        Log.d("logging_audio_auto", "fillResult for parentId == $parentId")
        // Requesting the browse root drops every cached parent, so lists opened afterwards are
        // fetched again.
        if (parentId == "spiegel_android_auto_browse_root") {
            Log.d("logging_audio_auto", "Retrieving browse root and invalidating cache.")
            cache.clear()
            fillFallback(result, context)
        } else if (parentId == "fallback_contents") {
            Log.d("logging_audio_auto", "Filling result with root children under fallback parent.")
            loadRootChildren(result, context)
        } else if (cache.containsKey(parentId) && !cache[parentId]?.isExpired()!!) {
            Log.d("logging_audio_auto", "Retrieving mediaItems from cache for parentId == $parentId")
            result.sendResult(cache[parentId]?.getItems())
        } else if (parentId.contains("playlist")) {
            Log.d("logging_audio_auto", "Filling result with playlist items.")
            loadPlaylist(parentId, result, context)
        } else {
            Log.d("logging_audio_auto", "Calling remote API for parentId == $parentId")
            fetchRemote(parentId, result, context)
        }
    }

    private fun fillFallback(result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, context: Context) {
        // Example: after setCacheLevel(3) the root shows one browsable item titled with the
        // fallback instructions; choosing it requests "fallback_contents", which fillResult
        // answers with the real root menu.
        if (cacheLevel >= 4) {
            loadRootChildren(result, context)
        } else {
            val mediaItems: ArrayList<MediaBrowserCompat.MediaItem> = ArrayList<MediaBrowserCompat.MediaItem>()
            val estimationItem: MediaMetadataCompat = MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "fallback_contents")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.fallback_instructions))
                    .build()
            // Flag 1 is MediaItem.FLAG_BROWSABLE, so the client opens the item as a folder and
            // asks for its children.
            mediaItems.add(MediaBrowserCompat.MediaItem(estimationItem.getDescription(), 1))
            result.sendResult(mediaItems)
        }
    }

    protected open fun fetchRemote(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, context: Context) {
        // Detaches before the asynchronous load because loadChildren sends the result later and
        // does not detach it itself.
        result.detach()
        loadChildren(parentId, result, context)
    }

    protected fun loadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, context: Context) {
        // Filled in URL order, so responses[i] always belongs to urls[i] when the parser reads
        // them.
        val responses: ArrayList<JSONObject?> = ArrayList<JSONObject?>()
        val urls: List<String> = AutoUrlBuilder.INSTANCE.composeUrls(parentId, urlWrapper)
        scope.launch {
            withContext(Dispatchers.IO) {
                var failed = false
                // Requests run one after another; each one suspends until its Volley callback
                // resumes it.
                for (url in urls) {
                    val json = requestJson(url, context)
                    failed = failed || json == null
                    // A failed URL contributes an empty object so positions stay aligned. Example:
                    // three URLs with the second failing give [json1, {}, json3], failed becomes
                    // true, and the list is sent but not cached.
                    responses.add(json ?: JSONObject())
                }
                val parsed = AutoLibraryParser.getChildren(parentId, responses, getTrackingParameter(), getFlagsWrapper(), stringsWrapper, context)
                val mediaItems = parsed.first
                val audioRequests = parsed.second
                if (audioRequests != null) {
                    // The children map is a plain LinkedHashMap, so the writes are moved from the
                    // IO worker onto the main thread.
                    withContext(Dispatchers.Main) {
                        for (key in audioRequests.keys) {
                            getChildrenMap().put(key, audioRequests[key]!!)
                        }
                    }
                }
                // Images are resolved for the parsed items; sending, registering and caching
                // happen in ImagesCallback, not here.
                AutoImageProvider().provideImages(mediaItems, ImagesCallback(mediaItems, this@MediaCache, parentId, result, !failed), context, getImagesAuthority(context))
            }
        }
    }

    private suspend fun requestJson(url: String, context: Context): JSONObject? {
        // Turns Volley's callback API into a suspend call: the coroutine stays suspended until
        // VolleySuccess or VolleyFailure resumes it with a body or with null.
        return suspendCoroutine({ cont ->
            val request = JsonRequest(setOf(RequestFlag.ADD_USER_AGENT, RequestFlag.ADD_DOMAIN_COOKIES), 0, url,
                    null, VolleySuccess(url, cont), VolleyFailure(url, cont))
            request.setUrlWrapper(urlWrapper)
            request.setUserAgent(FeatureFlags.buildUserAgent(context))
            // Every request made by this class carries this same tag on the queue.
            request.setTag("android_auto_json_request_tag")
            RequestQueue.add(request, context)
        })
    }

    /**
     * Lets subclasses add their own AudioRequests to the same map that findMatch and findParentId
     * search.
     */
    protected fun getChildrenMap(): MutableMap<String, AudioRequest> {
        return children
    }

    fun getAudioRequest(parentId: String): AudioRequest? {
        return children[parentId]
    }

    /**
     * Returns the first child found in four widening passes, each running over all children in
     * insertion order before the next starts: whole query in headline, whole query in kicker, then
     * each stop-word-filtered term in headline, then in kicker. Example: if child A's kicker and
     * child B's headline both contain the full query, B is returned because the headline pass
     * finishes first.
     */
    fun findMatch(query: String?): Pair<String, AudioRequest>? {
        // A null or empty query returns the first stored entry; with no entries, a null query
        // skips every loop and yields null.
        if (StringUtils.isNullOrEmpty(query)) {
            val it: MutableIterator<String> = children.keys.iterator()
            if (it.hasNext()) {
                val key: String = it.next()
                Log.d("logging_audio_auto", "query empty; returning any audioRequest")
                val audioRequest: AudioRequest = children[key]!!
                return Pair<String, AudioRequest>(key, audioRequest)
            }
        }
        for (key in children.keys) {
            val audioRequest: AudioRequest = children[key]!!
            if (TermMatcher.matchesQuery(query!!, TermMatcher.sanitize(audioRequest.getHeadline()), false)) {
                Log.d("logging_audio_auto", "found headline match: $query")
                return Pair<String, AudioRequest>(key, audioRequest)
            }
        }
        for (key in children.keys) {
            val audioRequest: AudioRequest = children[key]!!
            if (TermMatcher.matchesQuery(query!!, TermMatcher.sanitize(audioRequest.getKicker()), false)) {
                Log.d("logging_audio_auto", "found kicker match: $query")
                return Pair<String, AudioRequest>(key, audioRequest)
            }
        }
        if (query != null) {
            // Splits on single spaces only, so repeated spaces yield empty terms that reach the
            // stop-word filter unchanged.
            val terms: List<String> = query.split(" ")
            val filteredTerms: List<String> = TermMatcher.filterStopWords(terms)
            for (key in children.keys) {
                val audioRequest: AudioRequest = children[key]!!
                val sanitizedHeadline: String? = TermMatcher.sanitize(audioRequest.getHeadline())
                for (term in filteredTerms) {
                    if (TermMatcher.matchesQuery(term, sanitizedHeadline, false)) {
                        Log.d("logging_audio_auto", "found headline match for individual term == $term")
                        return Pair<String, AudioRequest>(key, audioRequest)
                    }
                }
            }
            for (key in children.keys) {
                val audioRequest: AudioRequest = children[key]!!
                val sanitizedKicker: String? = TermMatcher.sanitize(audioRequest.getKicker())
                for (term in filteredTerms) {
                    if (TermMatcher.matchesQuery(term, sanitizedKicker, false)) {
                        Log.d("logging_audio_auto", "found kicker match for individual term == $term")
                        return Pair<String, AudioRequest>(key, audioRequest)
                    }
                }
            }
        }
        Log.d("logging_audio_auto", "no match found")
        return null
    }

    /**
     * Finds only items registered by ImagesCallback or by subclasses through getItems; a null id
     * returns null.
     */
    fun getMediaItem(mediaId: String?): MediaItemData? {
        return if (mediaId != null) items[mediaId] else null
    }

    protected fun getItems(): MutableMap<String, MediaItemData> {
        return items
    }

    protected fun getScope(): CoroutineScope {
        return scope
    }

    /**
     * Linear scan in insertion order: the first parent whose AudioRequest has this audio id is
     * returned, and null means no loaded parent holds it.
     */
    fun findParentId(audioId: String): String? {
        for (parentId in children.keys) {
            val audioRequest: AudioRequest = children[parentId]!!
            if (audioId.equals(audioRequest.getAudioId())) {
                return parentId
            }
        }
        return null
    }

    /**
     * Takes effect on the next browse-root request, where fillFallback compares it against 4.
     */
    fun setCacheLevel(cacheLevel: Int) {
        this.cacheLevel = cacheLevel
    }
}
