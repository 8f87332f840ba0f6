package app.audio

/**
 * Message codes of the audio service for the intent actions of its notification buttons (the same numbers
 * are the request codes of their PendingIntents).
 */
object ActionCodes {
    @JvmStatic
    fun fromAction(action: String?): Int = when (action) {
        "audioservice.INTENT_ACTION_PAUSE" -> 101
        "audioservice.INTENT_ACTION_PLAY" -> 102
        "audioservice.INTENT_ACTION_REWIND" -> 103
        "audioservice.INTENT_ACTION_FORWARD" -> 104
        "audioservice.INTENT_ACTION_STOP_SERVICE" -> 105
        "audioservice.INTENT_ACTION_REFRESH_SESSION" -> 112
        "audioservice.INTENT_ACTION_SKIP_PREVIOUS" -> 113
        "audioservice.INTENT_ACTION_SKIP_NEXT" -> 114
        else -> 0
    }
}
