package app.util

import java.util.Locale

/** File sizes of downloaded audios as shown in the playlist. */
object MegabyteFormatter {

    /** e.g. 12595 KB -> "12.3 MB" */
    @JvmStatic
    fun formatMegabytes(kilobytes: Int): String =
        String.format(Locale.getDefault(), "%.1f MB", kilobytes / 1024f)
}
