/*
 * Config codes ("C1".."C3") the event server can put into the "status" array of its response.
 * EventDispatcher maps the received code through this enum and TrackingSession.processCode acts on
 * it: every code resets the config expiry, C2 also replaces the cached config by the bundled
 * default and C3 deletes the cached config and loads a new one.
 */
package app.tracking;

enum ConfigCode {
    C1("C1", "reset config expiration date"),
    C2("C2", "delete cached config and use the default config"),
    C3("C3", "delete cached config and download a new config");

    final String code;
    final String description;

    ConfigCode(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
