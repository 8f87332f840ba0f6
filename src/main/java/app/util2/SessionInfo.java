package app.util2;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Calendar differences between two epoch-millisecond times (earlier first), the current time in
 * epoch seconds (as stored in the database's *_seconds columns) and the player's time texts.
 */
public final class SessionInfo {

    public static final SessionInfo INSTANCE = new SessionInfo();

    private SessionInfo() {}

    private static Calendar calendarOf(final long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /** whole calendar days from the day of {@code from} to the day of {@code to} */
    public static long daysBetween(final long from, final long to) {
        Calendar start = calendarOf(from);
        Calendar end = calendarOf(to);
        for (Calendar c : new Calendar[]{start, end}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** whole months from {@code from} to {@code to}; a month counts once its day of month is reached */
    public static int monthsBetween(final long from, final long to) {
        Calendar start = calendarOf(from);
        Calendar end = calendarOf(to);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return Math.max(months, 0);
    }

    /** whole years from {@code from} to {@code to} */
    public static long yearsBetween(final long from, final long to) {
        return monthsBetween(from, to) / 12;
    }

    /** the current time in whole epoch seconds */
    public static int getCurrentTimeSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    // the callers' other names for the current time in seconds: a banner's timestamp, an entry's
    // completion time
    public static int currentTime() {
        return getCurrentTimeSeconds();
    }

    public static int currentSessionId() {
        return getCurrentTimeSeconds();
    }

    public static int elapsedSeconds() {
        return getCurrentTimeSeconds();
    }

    /** a playback position as m:ss, or h:mm:ss from one hour on */
    public static String formatTime(final int seconds) {
        final int hours = seconds / 3600;
        final int minutes = (seconds % 3600) / 60;
        final int rest = seconds % 60;
        return hours > 0
                ? String.format(Locale.GERMANY, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.GERMANY, "%d:%02d", minutes, rest);
    }

    /** how often an audio was played, e.g. 1.234× */
    public String formatPlayCount(final int playCount) {
        return String.format(Locale.GERMANY, "%,d\u00d7", playCount);
    }
}
