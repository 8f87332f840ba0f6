/*
 * Build switches of the tracking library, all off in a release build. DEBUG turns on the extra
 * DebugLog output, debugConfigEnabled makes ConfigLoader always use the bundled default config,
 * DRY_RUN makes EventDispatcher stop before sending, and LOG_RESPONSE_HEADERS logs the headers of
 * the event server's response.
 */
package app.tracking;

final class BuildConfig {
    static final boolean DEBUG = false;
    static final boolean debugConfigEnabled = false;
    static final boolean DRY_RUN = false;
    static final boolean LOG_RESPONSE_HEADERS = false;

    private BuildConfig() {
    }
}
