package app.network

import android.webkit.CookieManager
import app.url.UrlWrapper
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/** A Volley JSON request that sends the app's user agent and the web view's cookies of its URL when its flags say so. */
class JsonRequest(
    private val flags: Set<RequestFlag>,
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject?>,
    errorListener: Response.ErrorListener,
) : JsonObjectRequest(method, url, body, listener, errorListener) {

    private var urlWrapper: UrlWrapper? = null
    private var userAgent: String? = null

    fun setUrlWrapper(urlWrapper: UrlWrapper) {
        this.urlWrapper = urlWrapper
    }

    fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        if (RequestFlag.ADD_USER_AGENT in flags) {
            userAgent?.let { headers["User-Agent"] = it }
        }
        if (RequestFlag.ADD_DOMAIN_COOKIES in flags) {
            CookieManager.getInstance().getCookie(url)?.let { headers["Cookie"] = it }
        }
        return headers
    }
}
