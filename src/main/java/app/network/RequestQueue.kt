package app.network

import android.content.Context
import com.android.volley.Request
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File

/**
 * The app-wide Volley queue, built as Volley.newRequestQueue builds it (disk cache "volley", HTTP through
 * HttpURLConnection) without that class, whose legacy Apache HTTP branch can't be linked without the Apache library.
 */
object RequestQueue {
    private var queue: com.android.volley.RequestQueue? = null

    @JvmStatic
    @Synchronized
    fun add(request: Request<*>, context: Context) {
        val q = queue ?: com.android.volley.RequestQueue(
            DiskBasedCache(File(context.applicationContext.cacheDir, "volley")), BasicNetwork(HurlStack())
        ).also { it.start(); queue = it }
        q.add(request)
    }
}
