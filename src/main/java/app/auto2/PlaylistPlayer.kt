/*
 * Specializes MediaCache for a playlist root: it adds a single root entry, supplies its own flags,
 * image authority and tracking parameter, and answers playlist browse requests asynchronously.
 * loadPlaylist detaches the result and loads audio entries in the cache's scope. It then stores
 * the returned child requests in the children map on the main thread. Only after AutoImageProvider
 * reports images does it cache each item by mediaId and send the mapped list.
 */
package app.auto2

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import app.auto.AutoImageProvider
import app.auto.Listener
import app.auto.MediaCache
import app.auto.MediaItemData
import app.flags.PlaylistFlagsWrapper
import app.playlist.AudioSyncManager
import app.url.UrlWrapper
import app.wrapper.AutoFlagsWrapper
import app.wrapper.StringsWrapper
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList

class PlaylistPlayer(
    urlWrapper: UrlWrapper,
    stringsWrapper: StringsWrapper
) : MediaCache(urlWrapper, stringsWrapper) {

    override fun addRootItems(data: ArrayList<MediaItemData>) {
        data.add(
            MediaItemData(
                "playlist",
                MainApplication.getInstance().getString(R.string.auto_root_level_title_playlist),
                null,
                "poster_playlist_id",
                1
            )
        )
    }

    override fun getFlagsWrapper(): AutoFlagsWrapper = PlaylistFlagsWrapper()

    override fun getImagesAuthority(context: Context): String =
        context.getString(R.string.auto_images_authority)

    override fun getTrackingParameter(): String = "utm_source=CustomPlayer4"

    override fun loadPlaylist(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
        context: Context
    ) {
        // Detaching lets the browse call return at once, with the result sent later from the
        // coroutine once entries and images exist.
        result.detach()
        getScope().launch {
            val entries = AudioSyncManager.loadAudioEntries()
            val (items, requests) = DeviceInfo.getDeviceInfo(parentId, entries)
            // Writes to the children map happen on the main dispatcher; the `!!` cannot fail
            // because every key is read from the same map.
            withContext(Dispatchers.Main) {
                requests?.apply {
                    this.keys.forEach {
                        getChildrenMap()[it] = this[it]!!
                    }
                }
            }
            // sends the mapped items once their images are available
            val listener = object : Listener {
                override fun onUpdate() {
                    Log.d("logging_audio_auto", "onImagesProvided")
                    val mappedAlbums = ArrayList<MediaBrowserCompat.MediaItem>()
                    // Each entry is also stored in getItems() under its mediaId so later lookups
                    // by id find it; a repeated id keeps the last entry.
                    items.forEach { entry ->
                        mappedAlbums += entry.toMediaItem()
                        getItems()[entry.mediaId] = entry
                    }
                    result.sendResult(mappedAlbums)
                }
            }
            AutoImageProvider().provideImages(items, listener, context, getImagesAuthority(context))
        }
    }

}
