/*
 * The two keys of the developer unlock that the version label's dialog in app.ui.media.SettingsActivity
 * compares: firstKey turns on the IQD developer flag, secondKey the personalisation developer flag.
 */
package app.util

object ConfigKeys {
    const val firstKey = "elf-iqd-entwickler"
    const val secondKey = "elf-personalisierung-entwickler"
}
