/*
 * Holds a static hook that the channel initializer invokes once per channel config.
 */
package app.notification;

public abstract class ChannelSupport {

    /**
     * Intentionally empty; called before each channel is created.
     */
    public static void init() {
    }
}
