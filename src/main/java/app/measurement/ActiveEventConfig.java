/*
 * Supplies a fixed default active-event table with one entry, nested under "view" and then
 * "appeared", that maps to an IOMBConfigData.Remote.ActiveEvent.
 */
package app.measurement;

import de.daltalix.lib.iomb.measurements.iomb.config.IOMBConfigData;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class ActiveEventConfig {
    public static final ActiveEventConfig INSTANCE = new ActiveEventConfig();
    private static final Map<String, Map<String, IOMBConfigData.Remote.ActiveEvent>> DEFAULT_CONFIG = MapsKt.mapOf(TuplesKt.to("view", MapsKt.mapOf(TuplesKt.to("appeared", new IOMBConfigData.Remote.ActiveEvent(false, true, false, 5, null)))));

    private ActiveEventConfig() {
    }

    /**
     * Returns the same map instance on every call; it is built once when the class loads.
     */
    public final Map<String, Map<String, IOMBConfigData.Remote.ActiveEvent>> getDefaultConfig() {
        return DEFAULT_CONFIG;
    }
}
