package app.audio

/**
 * Playback speeds of the audio player, slowest first; the factor is the one in the name of each
 * speed icon (podcast_large_speed_08 … _25). Clients and the service exchange the ordinal (message arg1).
 */
enum class PlaySpeed(val multiplier: Float) {
    VERY_SLOW(0.8f),
    SLOW(0.9f),
    DEFAULT(1.0f),
    FAST(1.1f),
    VERY_FAST(1.2f),
    SUPER_FAST(1.5f),
    FASTEST(1.7f),
    FASTEST_PLUS(2.0f),
    FASTEST_PLUS_PLUS(2.5f);

    /** The next faster speed; after the fastest comes the slowest again. */
    fun next(): PlaySpeed = entries[(ordinal + 1) % entries.size]

    companion object {
        /** The speed of the given ordinal; DEFAULT for an unknown value. */
        fun fromValue(value: Int): PlaySpeed = entries.getOrElse(value) { DEFAULT }
    }
}
