/*
 * Four rating prompt states, starting from UNINITIALIZED, up to SHOW_NEVER.
 */
package prompt;

public enum AppRatingStatus {
    UNINITIALIZED,
    SHOW_FIRST_TIME,
    SHOW_LATER,
    SHOW_NEVER
}
