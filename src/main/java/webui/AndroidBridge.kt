/*
 * Receives calls from page JavaScript in the WebView and turns them into typed requests posted to
 * one shared AndroidBridgeLiveData, which the host reads through getDispatcher(). Each exposed
 * method logs its raw argument, parses it with parseJsonObject and then either posts a navigation
 * pair, a download pair or a request object, or answers a synchronous getter with app or device
 * values. Parse failures and missing required keys are caught as JSONException, printed, and end
 * the call without posting. Apart from the dispatcher, the class keeps no state between calls.
 */
package webui

import android.util.Log
import android.webkit.JavascriptInterface
import app.audio.AudioRequest
import app.util2.Diagnostics
import app.util2.FeatureFlags
import app.util2.StringUtils
import app.playlist.AudioSyncManager
import app.playlist.ChapterLookup
import app.preferences.AppPreferences
import app.util.FontSizeManager
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioClip
import org.json.JSONException
import org.json.JSONObject

class AndroidBridge {
    /**
     * The single output channel for every bridge call; callers must observe it via getDispatcher()
     * to see any effect of the page's requests.
     */
    private val dispatcher = AndroidBridgeLiveData()

    /**
     * A null argument returns null without an exception. Malformed text is caught, printed and
     * also returns null, so callers only need a null check.
     */
    private fun parseJsonObject(json: String?): JSONObject? {
        try {
            if (json != null) {
                return JSONObject(json)
            }
            return null
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns the "path" member as text, or an empty result when the argument is null or
     * unparsable. optString also gives an empty result when the key is missing, so callers cannot
     * tell a missing path from an invalid payload.
     */
    private fun getPathFromJson(json: String?): String {
        parseJsonObject(json)?.let {
            try {
                return it.optString("path")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }

        return ""
    }

    /**
     * Same pattern as getPathFromJson but reads "targetUrl" as a plain string; this differs from
     * playAudioFromJson, where "targetUrl" must be a nested object.
     */
    private fun getTargetUrlFromJson(json: String?): String {
        parseJsonObject(json)?.let {
            try {
                return it.optString("targetUrl")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }

        return ""
    }

    /**
     * Fills an AudioRequest from the nested "targetUrl" object and posts it. audioUrl, headline
     * and posterUrl are required: if any is missing, the JSONException path returns and nothing is
     * posted. kicker defaults to an empty value and chapters are optional.
     */
    private fun playAudioFromJson(json: String?) {
        val audioRequest = AudioRequest()

        (parseJsonObject(json) ?: return).let {
            try {
                val targetUrl: JSONObject = it.getJSONObject("targetUrl")
                audioRequest.audioUrl = targetUrl.getString("audioUrl")
                audioRequest.headline = targetUrl.getString("headline")
                audioRequest.kicker = targetUrl.optString("kicker", "")
                audioRequest.posterUrl = targetUrl.getString("posterUrl")
                val chapters = ChapterLookup.parseChapters(targetUrl.optJSONArray("chapters"))
                // Chapters are copied only when parseChapters gives a pair; otherwise the request
                // keeps its default chapter fields.
                if (chapters != null) {
                    audioRequest.chapters = chapters.first
                    audioRequest.chapterTitles = chapters.second
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
        }

        dispatcher.postAudioRequest(audioRequest)
    }

    fun getDispatcher(): AndroidBridgeLiveData {
        return this.dispatcher
    }

    /**
     * Expects {"clips":[...]} and converts each element with AudioClip.parse. An empty array still
     * posts the playlist-changed notification and syncs an empty list. A missing "clips" key or a
     * non-object element stops the whole call, so no clip is synced.
     */
    @JavascriptInterface
    fun addToAudioPlaylist(json: String?) {
        Log.d("AndroidBridge", "addToAudioPlaylist: $json")

        parseJsonObject(json)?.let {
            try {
                val clips = it.getJSONArray("clips")
                val audioClips = ArrayList<AudioClip>()

                val clipCount = clips.length()
                for (i in 0..<clipCount) {
                    val clip = clips.getJSONObject(i)
                    audioClips.add(AudioClip.parse(clip))
                }

                // The notification is posted before the sync call, so observers are told of new
                // entries while the sync is still running.
                dispatcher.postNavigation(
                    Pair(
                        MainApplication.getInstance()
                            .getNotifyPlaylistNewEntriesStateChangedExtraKey(), ""
                    )
                )
                AudioSyncManager.syncPlaylistEntries(audioClips)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @get:JavascriptInterface
    val advertisingId: String?
        get() {
            val gaId = FeatureFlags.getAdvertisingId(MainApplication.getInstance())
            Log.d("AndroidBridge", "getAdvertisingId: $gaId")
            return gaId
        }

    @get:JavascriptInterface
    val appFontSize: String
        get() {
            val appFontSize = FontSizeManager.currentFontSize()
            Log.d("AndroidBridge", "getAppFontSize: $appFontSize")
            return appFontSize
        }

    @get:JavascriptInterface
    val appVersionCode: Long
        get() {
            FeatureFlags.getVersionCode(MainApplication.getInstance())

            val localOverride = AppPreferences.getDevVersionCode()
            val versionCode: Int

            if (localOverride > 0) {
                versionCode = localOverride
                Log.d(
                    "AndroidBridge",
                    "getAppVersionCode: returning developer override: $versionCode"
                )
            } else {
                versionCode = FeatureFlags.getVersionCode(MainApplication.getInstance())
                Log.d("AndroidBridge", "getAppVersionCode: $versionCode")
            }

            return versionCode.toLong()
        }

    @get:JavascriptInterface
    val appVersionName: String
        get() {
            val appVersionName = FeatureFlags.getVersionName(MainApplication.getInstance())
            Log.d("AndroidBridge", "getAppVersionName: $appVersionName")
            return appVersionName
        }

    @get:JavascriptInterface
    val bundleId: String
        get() {
            Log.d("AndroidBridge", "getBundleId: " + MainApplication.getInstance().packageName)
            return MainApplication.getInstance().packageName
        }

    /**
     * The JSON argument is only logged; every call clears cookies regardless of its content.
     */
    @JavascriptInterface
    fun invalidateCookies(json: String?) {
        Log.d("AndroidBridge", "invalidating cookies via bridge call: $json")
        Diagnostics.clearCookies()
    }

    @JavascriptInterface
    fun openAccountScreenAccount(json: String?) {
        Log.d("AndroidBridge", "openAccountScreenAccount: $json")

        val path = getPathFromJson(json)
        dispatcher.postNavigation(
            Pair(
                MainApplication.getInstance().getNavigateToAccountExtraKey(), path
            )
        )
    }

    /**
     * Posts the login key with the payload's "targetUrl" string, or an empty value when it is
     * absent or the payload is invalid.
     */
    @JavascriptInterface
    fun openAccountScreenLogin(json: String?) {
        Log.d("AndroidBridge", "openAccountScreenLogin: $json")

        val targetUrl = getTargetUrlFromJson(json)
        dispatcher.postNavigation(
            Pair(
                MainApplication.getInstance().getNavigateToLoginExtraKey(), targetUrl
            )
        )
    }

    @JavascriptInterface
    fun openAccountScreenLogout(json: String?) {
        Log.d("AndroidBridge", "openAccountScreenLogout: $json")

        dispatcher.postNavigation(
            Pair(
                MainApplication.getInstance().getNavigateToLogoutExtraKey(), ""
            )
        )
    }

    @JavascriptInterface
    fun openAccountScreenRegister(json: String?) {
        Log.d("AndroidBridge", "openAccountScreenRegister: $json")

        var targetUrl = getTargetUrlFromJson(json)
        dispatcher.postNavigation(
            Pair(
                MainApplication.getInstance().getNavigateToLoginExtraKey(), targetUrl
            )
        )
    }

    /**
     * Dispatches on the "id" member. An unknown id, or an unknown "target" under AppNavigation,
     * does nothing. Any missing key needed by the chosen branch is caught and nothing is posted
     * for that message.
     */
    @JavascriptInterface
    fun sendMessage(json: String?) {
        Log.d("AndroidBridge", "sendMessage: $json")

        parseJsonObject(json)?.let {
            try {
                val id = it.getString("id")
                when (id) {
                    "WebViewReady" -> {
                        dispatcher.postWebViewReady(true)
                    }

                    "ShareLink" -> {
                        run {
                            val title = it.getString("title")
                            val link = it.getString("link")
                            // Sharing goes through the download channel, carrying a pair of title
                            // and link under the sharing key.
                            dispatcher.postDownloadRequest(
                                Pair(
                                    MainApplication.getInstance().getContentForSharingExtraKey(),
                                    Pair(title, link)
                                )
                            )
                        }
                    }

                    "AppNavigation" -> {
                        val target = it.getString("target")
                        when (target) {
                            "push" -> dispatcher.postNavigation(
                                Pair(
                                    MainApplication.getInstance()
                                        .getNavigateToPushSettingsExtraKey(), ""
                                )
                            )

                            "fontsize" -> dispatcher.postNavigation(
                                Pair(
                                    MainApplication.getInstance()
                                        .getNavigateToFontSizeSettingsExtraKey(), ""
                                )
                            )

                            "darkmode" -> dispatcher.postNavigation(
                                Pair(
                                    MainApplication.getInstance()
                                        .getNavigateToNightModeSettingsExtraKey(), ""
                                )
                            )

                            "appinfo" -> dispatcher.postNavigation(
                                Pair(
                                    MainApplication.getInstance()
                                        .getNavigateToNativeSettingsExtraKey(), ""
                                )
                            )

                            "playlist" -> dispatcher.postNavigation(
                                Pair(
                                    MainApplication.getInstance().getNavigateToPlaylistExtraKey(),
                                    ""
                                )
                            )

                            "offlinelibrary" -> dispatcher.postNavigation(
                                Pair(
                                    MainApplication.getInstance()
                                        .getNavigateToOfflineLibraryExtraKey(), ""
                                )
                            )

                            else -> {}
                        }
                    }

                    "SubmitOnboarding" -> {
                        val jsonArray = it.getJSONArray("pushTags")
                        // The tag array is passed on as its JSON text, e.g. ["a","b"] becomes the
                        // string ["a","b"] with quotes kept, so the receiver must parse it again.
                        val pushTags = jsonArray.toString()
                        val pushStatus = it.getBoolean("postponePermissionDialog")

                        val data = Pair(
                            pushTags, pushStatus
                        )
                        dispatcher.postOnboarding(
                            Pair(
                                MainApplication.getInstance().getSubmitOnboardingExtraKey(), data
                            )
                        )
                    }

                    "BookmarkStatus" -> {
                        val bookmarkStatus = it.getBoolean("isBookmarked")
                        dispatcher.postBookmarkStatus(bookmarkStatus)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun sendPageContext(json: String?) {
        Log.d("AndroidBridge", "sendPageContext: $json")

        // Posted even when parsing fails, in which case PageContext receives null.
        dispatcher.postPageContext(PageContext(parseJsonObject(json)))
    }

    @JavascriptInterface
    fun startNativeAudioPlayer(json: String?) {
        Log.d("AndroidBridge", "startNativeAudioPlayer: $json")
        playAudioFromJson(json)
    }

    @JavascriptInterface
    fun triggerDownload(json: String?) {
        Log.d("AndroidBridge", "triggerDownload: $json")

        // Only collection "issue" is handled. Type "html" posts a download pair of url and
        // metaUrl; type "pdf" posts a navigation to open the url externally; any other type or
        // collection is ignored.
        parseJsonObject(json)?.let {
            try {
                val collection = it.getString("collection")
                if ("issue" == collection) {
                    val type = it.getString("type")
                    if ("html" == type) {
                        val url = it.getString("url")
                        val metaUrl = it.getString("metaUrl")
                        dispatcher.postDownloadRequest(
                            Pair(
                                MainApplication.getInstance()
                                    .getTriggerPublicationDownloadExtraKey(),
                                Pair(url, metaUrl)
                            )
                        )
                    } else if ("pdf" == type) {
                        val url = it.getString("url")
                        dispatcher.postNavigation(
                            Pair(
                                MainApplication.getInstance().getOpenExternalPdfExtraKey(),
                                url
                            )
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun triggerInAppPurchase(json: String?) {
        Log.d("AndroidBridge", "triggerInAppPurchase: $json")

        var productId: String? = null
        var basePlanId: String? = null
        var offerId: String? = null
        var isSubscription = true
        var targetUrl: String? = null

        // Fields are read in order, so a JSONException leaves earlier fields as read and later
        // ones at their defaults; isSubscription stays true if its key is missing or invalid.
        parseJsonObject(json)?.let {
            try {
                productId = it.getString("productId")
                basePlanId = it.optString("basePlanId", null)
                offerId = it.optString("offerId", null)
                isSubscription = it.getBoolean("isSubscription")
                if (it.has("targetUrl")) {
                    targetUrl = it.getString("targetUrl")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // sanity check - send purchase request to dispatcher for further handling only if product id is not empty
        if (!StringUtils.isEmpty(productId)) {
            // The non-null assertion relies on the isEmpty check just above, which also rejects a
            // null productId.
            val iapRequest: InAppPurchaseRequest = InAppPurchaseRequest(
                productId!!, basePlanId, offerId, isSubscription, targetUrl
            )
            dispatcher.postInAppPurchase(iapRequest)
        } else {
            Log.e("AndroidBridge", "Not sending InAppPurchaseRequest; productId is empty!")
        }
    }

    companion object
}
