package app.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import contract.ServiceCallbacks

/**
 * The cover of the current audio: loaded once per audio with Glide and kept in memory for the media
 * notification, the media session and the player views; the placeholder stands in until it is there.
 */
object ImageLoader {

    @Volatile
    private var cover: Bitmap? = null
    @Volatile
    private var coverUrl: String? = null

    @JvmStatic
    fun reset() {
        cover = null
        coverUrl = null
    }

    /** Loads the poster; when it is ready the service refreshes notification and session and tells its clients. */
    @JvmStatic
    fun loadCover(posterUrl: String?, context: Context, callbacks: ServiceCallbacks, service: AudioPlaybackService) {
        if (posterUrl.isNullOrEmpty() || (posterUrl == coverUrl && cover != null)) {
            return
        }
        coverUrl = posterUrl
        cover = null
        val appContext = context.applicationContext
        // Glide starts requests on the main thread only
        Handler(Looper.getMainLooper()).post {
            Glide.with(appContext).asBitmap().load(posterUrl).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (posterUrl != coverUrl) {
                        return
                    }
                    cover = resource
                    service.updateCoverImage()
                    callbacks.serviceEventCallback()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        }
    }

    /** @return the cover, or the placeholder drawn into a bitmap */
    @JvmStatic
    fun loadBitmap(context: Context, placeholderRes: Int): Bitmap {
        cover?.let { return it }
        val drawable = ContextCompat.getDrawable(context, placeholderRes)!!
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 256
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 256
        return drawable.toBitmap(width, height)
    }

    /** Shows the cover (or the placeholder) in the player sheet. */
    @JvmStatic
    fun loadIcon(imageView: ImageView, placeholderRes: Int, context: Context?) {
        val bitmap = cover
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        } else {
            imageView.setImageResource(placeholderRes)
        }
    }

    /** Shows the cover (or the placeholder) on the floating player button. */
    @JvmStatic
    fun loadImage(imageView: ImageView, placeholderRes: Int, context: Context?) {
        loadIcon(imageView, placeholderRes, context)
    }
}
