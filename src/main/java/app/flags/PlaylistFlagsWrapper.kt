package app.flags

import app.wrapper.AutoFlagsWrapper
import org.json.JSONArray

/** Marks Elfclub clips (the flag the playlist shows with its Elfclub icon) in their title; Auto shows no icon. */
class PlaylistFlagsWrapper : AutoFlagsWrapper {
    override fun parseFlags(flags: JSONArray): String {
        for (i in 0 until flags.length()) {
            if (flags.optString(i) == "Elfclub") {
                return "Elfclub | "
            }
        }
        return ""
    }
}
