/*
 * Holds the logging switch that BaseSession.setLogging sets for all sessions.
 */
package app.tracking;

abstract class TrackingSettings {
    private static boolean loggingEnabled = false;

    static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }
}
