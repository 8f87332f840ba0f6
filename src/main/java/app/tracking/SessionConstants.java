/*
 * Shares the name of the LIN message kind as a constant.
 */
package app.tracking;

abstract class SessionConstants {

    static final String privacyLevelName = MessageKind.LIN.name();

}
