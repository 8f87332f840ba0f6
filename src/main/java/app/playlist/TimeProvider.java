/*
 * Singleton that gives the current time in seconds from SessionInfo minus 86400. For example,
 * 1000000 yields 913600.
 */
package app.playlist;

import app.util2.SessionInfo;

public final class TimeProvider {
    public static final TimeProvider INSTANCE = new TimeProvider();

    public final int getTimestampOneDayAgo() {
        // one day in seconds
        return SessionInfo.INSTANCE.getCurrentTimeSeconds() - 86400;
    }

    private TimeProvider() {}
}
