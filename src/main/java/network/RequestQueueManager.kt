package network

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds the app's single Volley request queue.
 */
class RequestQueueManager private constructor(context: Context) {

    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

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
