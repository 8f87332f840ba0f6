/*
 * Maps a stored widget background preference string to a color scheme by comparing it with the
 * widgetBackgroundValues resource array.
 */
package app.feed

import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication

enum class WidgetColorScheme {
    CLASSIC,
    MILKGLASS,
    TRANSPARENT,
    SHADED;

    companion object {
        @JvmStatic
        fun parse(s: String?): WidgetColorScheme {
            // Entries 1 to 3 select MILKGLASS, TRANSPARENT and SHADED; entry 0, null or an
            // unmatched string gives CLASSIC.
            val values = MainApplication.getInstance().resources.getStringArray(R.array.widgetBackgroundValues)
            return when (s) {
                values[1] -> MILKGLASS
                values[2] -> TRANSPARENT
                values[3] -> SHADED
                else -> CLASSIC
            }
        }
    }
}
