/*
 * Supplies the legacy channel IDs that the initializer deletes before it creates the current
 * channels.
 */
package app.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold notification channel IDs that should
 * be deleted in Notification Manager.
 */
public final class DefaultChannelIds {
    public static final DefaultChannelIds INSTANCE = new DefaultChannelIds();

    /**
     * Builds a fresh mutable list on each call, so changing it never affects later calls.
     */
    public static final List getDefaultChannelIds() {

        final List list = new ArrayList<String>();

        list.add("11f_default_channel");

        return list;
    }

    private DefaultChannelIds() {}
}
