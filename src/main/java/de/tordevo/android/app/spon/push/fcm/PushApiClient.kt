package de.tordevo.android.app.spon.push.fcm

import android.util.Base64
import android.util.Log
import androidx.annotation.StringRes
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.push.StringTableHolder
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import app.util2.FeatureFlags
import app.util2.StringUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import subscriptions.SubscriptionListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.preferences.AppPreferences
import utils.containsEntry
import utils.onDebugPushRequest
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

object PushApiClient {
    internal var callback: SubscriptionListener? = null

    private var connection: HttpURLConnection? = null
    private var inputStream: InputStream? = null

    @Synchronized
    fun cleanupConnection() {
        Log.d("FCM_LOGGING", "cleanupConnection")
        try {
            // the input stream may be null, e.g. when there is no response body
            inputStream?.close()
            connection?.apply {
                this.errorStream?.close()
                this.disconnect()
            }
        } catch (e: IOException) {
            Log.d("FCM_LOGGING", "IOException cleaning up push api connections: $e")
        }
        inputStream = null
        connection = null
    }

    private suspend fun awaitRegistration(): String = suspendCancellableCoroutine { cont ->
        callback = DefaultSubscriptionsListener(cont)
        MainApplication.getInstance().editorialRepository.requestSubscriptions(WeakReference(callback))
    }

    private suspend fun waitRetryDelay(@StringRes message: Int) {
        withContext(Dispatchers.Main, SetBadgeCountCoroutine(message))
    }

    /***
     * Refreshes the set of tags this app will be receiving aka locally stated state
     *
     * This essentially checks what tags the server thinks we should have and syncs them to the
     * local cache.
     *
     * @param token:String - the current device token / installation
     */
    suspend fun refreshPushTags(token: String?): Boolean {
        Log.d(
            "FCM_LOGGING",
            "refreshPushTagSubscriptions - listing tags for token == $token"
        )
        val listResult = withContext(Dispatchers.IO, ListTopicsCoroutine(token))
        Log.d(
            "FCM_LOGGING",
            "refreshPushTagSubscriptions - new hashSeparatedTags: ${listResult.tags}"
        )
        // a failed LIST must not wipe the locally stored subscriptions
        if (listResult.success) AppPreferences.setSubscribedTags(listResult.tags)
        return listResult.success
    }

    /***
     * Registers all tags that should be registered.
     *
     * This essentially sets the exact same list of tags that is passed in, i.e. overwriting
     * whatever is set on the server
     *
     * @param token:String - the current device token / installation
     * @param tags:List<String> - list of tags that should be set on the server
     * @param behavior - timing behavior of toast display for request feedback
     */
    suspend fun registerAbsoluteTags(
        token: String,
        tags: List<String>,
        behavior: PushSyncConstants.PushToastBehavior
    ): Boolean {
        return if (tags.isNotEmpty()) {
            val setResult = withContext(Dispatchers.IO, SetTopicsCoroutine(token, tags))
            val result = setResult.success

            Log.d(
                "FCM_LOGGING",
                "registerAbsolutePushTagsForDeviceToken - outcome of tag set request: ${setResult.success}"
            )
            if (setResult.success) {
                storeTags(tags)
                if (behavior == PushSyncConstants.PushToastBehavior.ALWAYS) {
                    waitRetryDelay(setResult.successStringRes)
                }
            } else if (behavior != PushSyncConstants.PushToastBehavior.NEVER) {
                waitRetryDelay(setResult.failureStringRes)
            }
            result
        } else {
            // unregister, because list is empty
            val uregResult = withContext(Dispatchers.IO, UnregisterTopicCoroutine(token))
            val result = uregResult.success

            Log.d(
                "FCM_LOGGING",
                "registerAbsolutePushTagsForDeviceToken - outcome of tag ureg request: ${uregResult.success}"
            )

            if (uregResult.success) {
                storeTags(emptyList())
                if (behavior == PushSyncConstants.PushToastBehavior.ALWAYS) {
                    waitRetryDelay(uregResult.successStringRes)
                }
            } else if (behavior != PushSyncConstants.PushToastBehavior.NEVER) {
                waitRetryDelay(uregResult.failureStringRes)
            }
            result
        }
    }

    /***
     * Initializes app-wide default tag subscriptions: merges the available default tags with the
     * stored and onboarding tags and sets them on the server.
     * Answers whether the set request succeeded.
     *
     * @param token:String - current device token, as supplied by Firebase Messaging
     */
    suspend fun registerDefaultTags(token: String): Boolean {
        val subscribedTags = AppPreferences.getSubscribedTags().isNotEmpty()

        // a failed refresh aborts only if subscriptions are stored locally
        val refreshResult = refreshPushTags(token)
        if (!refreshResult && subscribedTags) return false

        var nextTimeout = PushSyncConstants.FETCH_TAGS_UPDATE_PERIOD_MS
        val defaultFirebasePushTags = awaitRegistration()
        Log.d(
            "FCM_LOGGING",
            "registerDefaultPushTags - available default tags: $defaultFirebasePushTags"
        )
        // the list to set: new default tags, stored tags and onboarding tags
        val defaultHandledPushTags = parseTagList(defaultFirebasePushTags)
        val onBoardingTags = AppPreferences.getPushPendingOnboardingTags()
        val alreadyRegisteredTags = AppPreferences.getSubscribedTags()
        val tagsToSetOnPush =
            mergeTags(defaultHandledPushTags, alreadyRegisteredTags, onBoardingTags)
        // check if any of the current tags shouldn't be subscribed
        val personalizedPushTags = AppPreferences.getPushPendingNotToBeSubscribedTags()
        val tagsToSet = removeTags(tagsToSetOnPush, personalizedPushTags)
        val setResult =
            postRequest(RequestType.SET, token, tagsToSet)
        Log.d(
            "FCM_LOGGING",
            "registerDefaultPushTags - outcome of merged tag set request: ${setResult.success}"
        )
        if (setResult.success) {
            storeTags(tagsToSet)
            AppPreferences.addHandledDefaultPushTags(defaultHandledPushTags)
            // reset onboarding pending push tags
            AppPreferences.setPushPendingOnboardingTags(emptyList())
            // reset users interaction tag list at this point
            AppPreferences.setPushPendingNotToBeSubscribedTags(emptyList())
        } else {
            nextTimeout = PushSyncConstants.PUSH_RETRY_PERIOD_MS
        }
        AppPreferences.setNextPushUpdateTimestamp(System.currentTimeMillis() + nextTimeout)
        return setResult.success
    }

    /***
     * Registers only the passed in tags (the server state isn't changed)
     *
     * @param token:String - the current device token / installation
     * @param tags:List<String> - list of tags that should be included in current server state
     */
    suspend fun registerRelativeTags(token: String, tags: List<String>): Boolean {
        if (tags.isEmpty()) return true

        val result = withContext(Dispatchers.IO, RegisterTopicsCoroutine(token, tags))

        if (result.success) {
            if (tags.contains("test_tag")) {
                Log.d("FCM_LOGGING", "Toggling test push tag on in SharedPref")
                AppPreferences.setSubscribeEthinkingTest(true)
            }
            waitRetryDelay(result.successStringRes)
        } else {
            waitRetryDelay(result.failureStringRes)
        }

        Log.d(
            "FCM_LOGGING",
            "registerRelativePushTagsForDeviceToken - outcome of tag reg request: ${result.success}"
        )
        return result.success
    }

    /***
     * When a new installation id is generated (e.g. renewing FCM token) all server-side push tags
     * need to be relocated, as all previously set tags are linked to the previous installation id.
     *
     * @param newToken: the generated new installation id
     * @param oldToken: the device token that was replaced (can be null)
     */
    suspend fun relocateTags(newToken: String, oldToken: String?): Boolean {
        if (!StringUtils.isNullOrEmpty(oldToken)) {
            refreshPushTags(oldToken)
        } else {
            refreshPushTags(newToken)
        }
        val tagsStateAlreadyThere = AppPreferences.getSubscribedTags()
        var tagsString = ""
        for (tag in tagsStateAlreadyThere) {
            tagsString += "$tag#"
        }
        Log.d(
            "FCM_LOGGING",
            "relocatePushTagSubscriptions - setting tagSourceIds: $tagsString"
        )
        var nextTimeout = PushSyncConstants.REFRESH_TOKEN_UPDATE_PERIOD_MS
        // nothing to relocate without stored tags
        if (tagsStateAlreadyThere.isEmpty()) {
            AppPreferences.setNextFcmTokenRefreshTimestamp(System.currentTimeMillis() + nextTimeout)
            return true
        }
        val setResponse = withContext(Dispatchers.IO, SetTopicsAwaitCoroutine(newToken, tagsStateAlreadyThere))
        Log.d(
            "FCM_LOGGING",
            "relocatePushTagSubscriptions - outcome of tag set request: $setResponse"
        )
        if (setResponse) {
            storeTags(tagsStateAlreadyThere)
        } else {
            nextTimeout = PushSyncConstants.DEFAULT_RETRY_PERIOD_MS
        }
        if (oldToken == newToken || StringUtils.isNullOrEmpty(oldToken)) {
            AppPreferences.setNextFcmTokenRefreshTimestamp(System.currentTimeMillis() + nextTimeout)
            return setResponse
        }

        // no factor for the outcome so result not checked
        val uregResult = withContext(Dispatchers.IO, UnregisterTopicAwaitCoroutine(oldToken))

        Log.d(
            "FCM_LOGGING",
            "relocatePushTagSubscriptions - outcome of tag ureg request for previous token: $uregResult"
        )

        AppPreferences.setNextFcmTokenRefreshTimestamp(System.currentTimeMillis() + nextTimeout)
        return setResponse
    }

    /***
     * Unregisters only the passed in tags (the server state isn't changed)
     *
     * @param token:String - the current device token / installation
     * @param tags:List<String> - list of tags that should be removed from current server state
     */
    suspend fun unregisterRelativeTags(token: String, tags: List<String>): Boolean {
        if (tags.isEmpty()) return true

        val result = withContext(Dispatchers.IO, UnregisterTopicsCoroutine(token, tags))

        if (result.success) {
            if (tags.contains("test_tag")) {
                Log.d("FCM_LOGGING", "Toggling test push tag off in SharedPref")
                AppPreferences.setSubscribeEthinkingTest(false)
            }
            waitRetryDelay(result.successStringRes)
        } else {
            waitRetryDelay(result.failureStringRes)
        }

        Log.d(
            "FCM_LOGGING",
            "unregisterRelativePushTagsForDeviceToken - outcome of tag ureg request: ${result.success}"
        )
        return result.success
    }

    /*
     ************* private utility methods **************
     */

    private fun removeTags(tagsToSetOnPush: List<String>, personalizedPushTags: List<String>): List<String> {
        return tagsToSetOnPush.filter { !personalizedPushTags.contains(it) }
    }

    private fun buildDeviceJson(token: String?): String {
        val dev = JSONObject()
        try {
            dev.put("appId", 44721)
            dev.put("platformId", 15)
            dev.put("deviceId", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return dev.toString()
    }

    private fun buildRegisterJson(deviceId: String?, tagSourceIds: List<String>): String {
        val json = JSONObject()
        try {
            val tags = JSONArray()
            tagSourceIds.forEach { tag ->
                tags.put(tag)
            }
            json.put("tagSourceId", tags)
            json.put("appId", 44721)
            json.put("platformId", 15)
            json.put("deviceId", deviceId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json.toString()
    }

    private fun buildSetJson(deviceId: String?, tagSourceIds: List<String>?): String {
        if (tagSourceIds == null) throw NullPointerException("tagSourceIds null; cannot compose set request parameters.")

        val json = JSONObject()
        val tags = JSONArray()
        tagSourceIds.forEach { tag ->
            tags.put(tag)
        }
        try {
            json.put("tagSourceId", tags)
            json.put("appId", 44721)
            json.put("platformId", 15)
            json.put("deviceId", deviceId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json.toString()
    }

    private fun buildListJson(deviceId: String?, tagSourceIds: List<String>?): String {
        val json = JSONObject()
        try {
            if (tagSourceIds != null && tagSourceIds.isNotEmpty()) {
                val tags = JSONArray()
                tagSourceIds.forEach { tag ->
                    tags.put(tag)
                }

                json.put("tagSourceId", tags)
            }
            json.put("appId", 44721)
            json.put("platformId", 15)
            json.put("deviceId", deviceId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json.toString()
    }

    private fun getAuthCredentials(): String {
        return "api-NEWSDESK-YOUR_APP_ID:${StringTableHolder.instance.buildTableString()}"
    }

    private fun parseErrorResponse(buffer: StringBuffer): String? {
        try {
            val responseString = buffer.toString()
            return if ("OK" == responseString) {
                null
            } else {
                JSONObject(buffer.toString()).optString("error")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    private fun parseTagList(defaultPushTags: String?): MutableList<String> {
        val handledPushTags = mutableListOf<String>()
        if (defaultPushTags != null) {
            val defaultFirebasePushTags = defaultPushTags.split("#").toTypedArray()
            // filter out all already handled default tags
            val alreadyHandledDefaultTags = AppPreferences.getHandledDefaultPushTags()
            defaultFirebasePushTags.forEach { tag ->
                if (tag.isNotEmpty() && !tag.containsEntry(alreadyHandledDefaultTags)) handledPushTags.add(tag)
            }
        }
        return handledPushTags
    }

    private fun mergeTags(defaultHandledPushTags: List<String>, alreadyRegisteredTags: List<String>, onBoardingTags: List<String>): List<String> {
        val results = ArrayList(defaultHandledPushTags)
        alreadyRegisteredTags.forEach { tag ->
            if (!tag.containsEntry(defaultHandledPushTags)) {
                results.add(tag)
            }
        }
        onBoardingTags.forEach { tag ->
            if (!tag.containsEntry(defaultHandledPushTags)) {
                results.add(tag)
            }
        }
        return results
    }

    /**
     * This method sets the connection to the url, reads the credentials for authentication and sets timeout values
     *
     * @param pushUrl the url which should be connected
     * @throws IOException to be caught in postRequest to always be able to close open connections
     */
    @Throws(IOException::class)
    private fun openConnection3(pushUrl: String) {

        val pushUrl = URL(pushUrl)
        connection = pushUrl.openConnection() as HttpURLConnection
        connection!!.requestMethod = "POST"
        connection!!.readTimeout = 60000
        connection!!.connectTimeout = 60000

        val userAgent = FeatureFlags.buildUserAgent(MainApplication.getInstance()) // Build agent string
        connection!!.addRequestProperty("User-Agent", userAgent)
        connection!!.addRequestProperty("Accept-Encoding", "gzip")

        val authCredentials = getAuthCredentials()
        val bytes = authCredentials.toByteArray(Charsets.UTF_8)
        val authCredentialsBase64Encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        connection!!.setRequestProperty("Authorization", "Basic $authCredentialsBase64Encoded")

        connection!!.addRequestProperty("Content-Type", "application/json")
        connection!!.instanceFollowRedirects = true
        connection!!.doOutput = true // the JVM's HttpURLConnection refuses the request body without it
        connection!!.connect()
    }

    /**
     * Posts a request of the given type to the push delivery API.
     */
    @Synchronized
    internal fun postRequest(
        requestType: RequestType,
        token: String?,
        tagSourceIds: List<String>? = null
    ): RequestResult {
        var resultBuffer = ""
        var params = ""
        var tagsString = ""
        if (tagSourceIds != null) {
            for (tagSource in tagSourceIds) {
                tagsString += tagSource + '#'
            }
        }

        Log.d(
            "FCM_LOGGING",
            "postRequestPushDeliveryApi: $requestType, $token, $tagsString"
        )
        if (AppPreferences.isBaseFlagEnabled()) {
            onDebugPushRequest()
        }
        val result = RequestResult(requestType)
        // openConnection3 may throw; the finally block always cleans up
        try {
            val apiRequest = when (requestType) {
                RequestType.LIST -> "list"
                RequestType.SET -> "set"
                RequestType.REG -> "reg"
                RequestType.UREG -> "ureg"
            }
            val pushRequestUrl =
                "https://push.example/push-api/${apiRequest}"
                    .let { url -> MainApplication.getInstance().getProperty("push_api_url")?.plus(apiRequest) ?: url }
            openConnection3(pushRequestUrl)

            val wr = BufferedWriter(OutputStreamWriter(BufferedOutputStream(connection!!.outputStream)))

            params = when (requestType) {
                RequestType.LIST -> buildDeviceJson(token)
                RequestType.SET -> buildSetJson(token, tagSourceIds)
                RequestType.REG -> buildRegisterJson(token, tagSourceIds!!)
                RequestType.UREG -> buildListJson(token, tagSourceIds)
            }

            wr.write(params)
            wr.flush()

            val responseCode = connection!!.responseCode
            result.success = responseCode == HttpsURLConnection.HTTP_OK
            val contentEncoding = connection!!.contentEncoding
            if (responseCode in 100..399) {
                inputStream = connection!!.inputStream
            } else {
                inputStream = connection!!.errorStream
            }

            if (contentEncoding == "gzip") {
                Log.d("FCM_LOGGING", "found gzip encoding: wrapping in GZIPInputStream.")
                inputStream = GZIPInputStream(inputStream)
            }
            val readBuffer = StringBuffer()
            var line: String?
            val streamReader = InputStreamReader(BufferedInputStream(inputStream))
            val reader = BufferedReader(streamReader)
            while (true) {
                line = reader.readLine()
                if (line == null) {
                    break
                }
                readBuffer.append(line + "\n")
            }

            reader.close()
            streamReader.close()
            if (!result.success) {
                val errorMessage = parseErrorResponse(readBuffer)
                val logMessage = "${requestType.name} failed: params = $params, " +
                        "error response == $errorMessage, " +
                        "error code = $responseCode"
                Log.e("FCM_LOGGING", logMessage)
                FirebaseCrashlytics.getInstance().log("E/${requestType.name}-params: ${StringUtils.escapeForLog(params)}")
                FirebaseCrashlytics.getInstance().recordException(Error("push delivery ${requestType.name} request failed. error response == $errorMessage , error code = $responseCode"))
            }

            if (result.success && requestType == RequestType.LIST) {
                try {
                    val jsonArray = JSONArray(readBuffer.toString())
                    val count = jsonArray.length()
                    for (i in 0 until count) {
                        val obj: JSONObject = jsonArray.getJSONObject(i)
                        if (obj.has("sourceId")) {
                            resultBuffer += obj["sourceId"].toString() + "#"
                        }
                    }
                } catch (e: JSONException) {
                    Log.d("FCM_LOGGING", "list parsing error: ${e.message}")
                    e.printStackTrace()
                    result.success = false
                }
                result.tags = resultBuffer
            }
        } catch (e: Exception) {
            Log.e("FCM_LOGGING", "exception in postRequestPushDeliveryApi: $e")
            if (requestType == RequestType.LIST) result.success = false
        } finally {
            cleanupConnection()
        }
        return result
    }

    private fun storeTags(tags: List<String>) {
        // enabled for more than one tag or for a single tag other than the test tag
        AppPreferences.setC2dmEnabled(tags.size > 1 || tags.size == 1 && "test_tag" != tags[0])
        var tagStorable = ""
        for (tag in tags) {
            tagStorable += "$tag#"
        }
        AppPreferences.setSubscribedTags(tagStorable)
    }

/*
 ************* private convenience classes **************
 */

    class RequestResult(
        private val requestType: RequestType
    ) {
        var success = false
        var tags = ""

        @get:StringRes
        val successStringRes: Int
            get() {
                return when (requestType) {
                    RequestType.LIST -> R.string.push_play_service_list_request_success
                    RequestType.SET -> R.string.push_enabled
                    RequestType.REG -> R.string.push_enabled
                    RequestType.UREG -> R.string.push_disabled // one single exception on ureg only
                }
            }

        @get:StringRes
        val failureStringRes: Int
            get() {
                return when (requestType) {
                    RequestType.LIST -> R.string.push_failure_configure
                    RequestType.SET -> R.string.push_failure_configure
                    RequestType.REG -> R.string.push_failure_configure
                    RequestType.UREG -> R.string.push_failure_configure
                }
            }
    }

    enum class RequestType {
        LIST,
        SET,
        REG,
        UREG
    }

}
