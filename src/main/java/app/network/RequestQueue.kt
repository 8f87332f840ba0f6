package app.network

import android.content.Context
import com.android.volley.Request
import com.android.volley.toolbox.Volley

/** The app-wide Volley queue. */
object RequestQueue {
    private var queue: com.android.volley.RequestQueue? = null

    @JvmStatic
    @Synchronized
    fun add(request: Request<*>, context: Context) {
        val q = queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
        q.add(request)
    }
}
