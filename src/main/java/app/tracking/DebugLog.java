package app.tracking;

/**
 * This class provides some convenient wrapper methods to the {@link Logger} calls.
 * They only output something if the library was built with debugging enabled.
 */
abstract class DebugLog {
    static void logInfo(String message) {
        if (BuildConfig.DEBUG) {
            Logger.infoTagged("DaltaLix-DEBUG", message);
        }
    }

    static void logDebug(String message) {
        if (BuildConfig.DEBUG) {
            Logger.debugTagged("DaltaLix-DEBUG", message);
        }
    }

    static void logWarning(String message) {
        if (BuildConfig.DEBUG) {
            Logger.warnTagged("DaltaLix-DEBUG", message);
        }
    }

    static void logVerbose(String message) {
        if (BuildConfig.DEBUG) {
            Logger.infoTagged("DaltaLix-DEBUG", message);
        }
    }

    static void logError(String message) {
        if (BuildConfig.DEBUG) {
            Logger.errorTagged("DaltaLix-DEBUG", message);
        }
    }
}
