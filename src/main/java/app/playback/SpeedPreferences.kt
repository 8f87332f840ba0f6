/*
 * Reads and writes playback settings in one private SharedPreferences file: the chosen PlaySpeed,
 * a set of recently played audio strings, and a resume position tied to a single standalone audio
 * URL. Every accessor goes through getPrefs, so all of them share that file. Saves use apply, so
 * they are written asynchronously. A stored position is only handed back for the URL saved with
 * it.
 */
package app.playback

import android.content.Context
import android.content.SharedPreferences
import app.audio.PlaySpeed
import app.util2.PreferencesBase
import app.util2.StringUtils

abstract class SpeedPreferences : PreferencesBase() {
    companion object {
        // The preferences file is named after the app package plus the shared suffix
        private fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(
                context.packageName + PreferencesBase.prefsNameSuffix(),
                Context.MODE_PRIVATE
            )
        }

        fun getRecentlyPlayedAudios(context: Context): Set<String>? {
            getPrefs(context).let {
                // Returns null when no set has been saved yet.
                return it.getStringSet("auto_recently_played_audios", null)
            }
        }

        fun getPlaybackSpeed(context: Context): PlaySpeed {
            getPrefs(context).let { prefs ->
                prefs.getString("current_audio_playback_speed", null)?.let {
                    // The speed is stored by enum name. A missing value or a name with no matching
                    // constant falls back to PlaySpeed.DEFAULT.
                    return try {
                        PlaySpeed.valueOf(it)
                    } catch (e: IllegalArgumentException) {
                        PlaySpeed.DEFAULT
                    }
                } ?: return PlaySpeed.DEFAULT
            }
        }

        fun getStandalonePosition(url: String?, context: Context): Int {
            getPrefs(context).let { prefs ->
                val standaloneUrl = prefs.getString("last_standalone_audio_url", "")
                // Only one URL is remembered. For example, after saving "a.mp3" at 5000, asking
                // for "a.mp3" gives 5000, while "b.mp3" or null gives 0.
                return if (!StringUtils.isNullOrEmpty(url) && url == standaloneUrl)
                    prefs.getInt("last_standalone_audio_position", 0) else
                    0
            }
        }

        @JvmStatic
        fun isEnabled(context: Context): Boolean {
            return getPrefs(context).getBoolean(PreferencesBase.enabledKey(), false)
        }

        fun saveRecentlyPlayedAudios(audios: Set<String>?, context: Context) {
            getPrefs(context).let { prefs ->
                prefs.edit().let {
                    // Passing null removes the key, so a later read returns null.
                    it.putStringSet("auto_recently_played_audios", audios)
                    it.apply()
                }
            }
        }

        fun savePlaybackSpeed(playbackSpeed: PlaySpeed, context: Context) {
            getPrefs(context).let { prefs ->
                prefs.edit().let {
                    it.putString("current_audio_playback_speed", playbackSpeed.name)
                    it.apply()
                }
            }
        }

        fun saveStandalonePosition(
            url: String?,
            position: Int,
            context: Context
        ) {
            // A null or empty URL is ignored, so the stored URL and position pair stays as it was.
            if (StringUtils.isNullOrEmpty(url))
                return
            getPrefs(context).let { prefs ->
                prefs.edit().let {
                    // The URL and position go in one edit so they stay paired. Saving a new URL
                    // replaces the old pair.
                    it.putString("last_standalone_audio_url", url)
                    it.putInt("last_standalone_audio_position", position)
                    it.apply()
                }
            }
        }
    }
}
