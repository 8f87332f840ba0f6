package app.playback

import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat

/** Children of one Android Auto node, valid for [ttlMs] after they were loaded. */
class CacheEntry(private val items: List<MediaBrowserCompat.MediaItem>, ttlMs: Long) {
    private val expiresAt = SystemClock.elapsedRealtime() + ttlMs

    fun isExpired(): Boolean = SystemClock.elapsedRealtime() >= expiresAt

    fun getItems(): List<MediaBrowserCompat.MediaItem> = items
}
