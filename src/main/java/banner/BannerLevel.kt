package banner

import androidx.annotation.LayoutRes
import de.android.elffreunde.R

/**
 * The kinds of banner, each with its content layout; [fromType] picks the layout for a stored
 * banner_type (BannerNotificationManager reads it through the static field `companion`).
 */
enum class BannerLevel(@LayoutRes val layoutRes: Int, private vararg val types: String) {
    INFO(R.layout.banner_info, "type_audio_entries_added", "type_playlist_synchronized"),
    PROGRESS(R.layout.banner_progress, "type_download_ongoing"),
    SUCCESS(R.layout.banner_success, "type_download_successful"),
    ERROR(R.layout.banner_error, "type_download_failed", "type_audios_download_failed");

    companion object companion {
        // unknown types get the plain info layout
        @LayoutRes
        fun fromType(type: String?): Int = values().firstOrNull { type in it.types }?.layoutRes ?: INFO.layoutRes
    }
}
