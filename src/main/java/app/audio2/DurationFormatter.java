/*
 * Converts second counts from a playhead and a duration into whole remaining minutes and seconds
 * for display.
 */
package app.audio2;


/**
 * Pure duration / time conversion helpers.
 */
public final class DurationFormatter {
    public static final DurationFormatter INSTANCE = new DurationFormatter();

    private DurationFormatter() { }

    /** Converts total seconds to rounded whole minutes, at least 1. */
    public int toMinutes(int totalSeconds) {
        // Math.max keeps the result at 1 or more, so zero or negative remaining time still shows
        // one minute.
        return Math.max(1, Math.round(totalSeconds / 60f));
    }

    /**
     * Returns the minutes remaining given total duration and current playhead.
     */
    public int minutesRemaining(int durationSeconds, int currentSeconds) {
        return toMinutes(durationSeconds - currentSeconds);
    }

    /**
     * Returns the seconds remaining, clamped to 0.
     */
    public int secondsRemaining(int durationSeconds, int currentSeconds) {
        return Math.max(0, durationSeconds - currentSeconds);
    }

    /**
     * Returns true when the minute-display changed between two playhead positions.
     */
    public boolean differsInMinutes(int durationSeconds, int oldSeconds, int newSeconds) {
        // Example: with a duration of 600, positions 0 and 1 give 10.0 and 9.98 minutes before
        // rounding; this returns true only if those two round differently.
        return minutesRemaining(durationSeconds, newSeconds)
            != minutesRemaining(durationSeconds, oldSeconds);
    }
}
