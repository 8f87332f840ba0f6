package app.wrapper

import org.json.JSONArray

/** Turns the flags of a catalogue clip into the prefix of its title on Android Auto. */
interface AutoFlagsWrapper {
    fun parseFlags(flags: JSONArray): String
}
