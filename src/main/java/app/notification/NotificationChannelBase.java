/*
 * Declares an empty abstract type with no members or behavior.
 */
package app.notification;

public abstract class NotificationChannelBase {
}
