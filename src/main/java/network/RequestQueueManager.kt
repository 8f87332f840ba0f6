package network

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File

/**
 * Holds the app's single Volley request queue. Built as Volley.newRequestQueue builds it on
 * API 9+ (disk cache, HttpURLConnection stack), without that method's link to the Apache HTTP
 * client, which the platform no longer has.
 */
class RequestQueueManager private constructor(context: Context) {

    private val requestQueue: RequestQueue = RequestQueue(
        DiskBasedCache(File(context.applicationContext.cacheDir, "volley")),
        BasicNetwork(HurlStack())
    ).apply { start() }

    fun <T> add(request: Request<T>): Request<T> = requestQueue.add(request)

    fun cancelAll(tag: Any) {
        requestQueue.cancelAll(tag)
    }

    companion object {
        @Volatile
        private var instance: RequestQueueManager? = null

        fun getInstance(context: Context): RequestQueueManager =
            instance ?: synchronized(this) {
                instance ?: RequestQueueManager(context).also { instance = it }
            }
    }
}
