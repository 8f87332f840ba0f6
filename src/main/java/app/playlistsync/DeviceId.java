/*
 * Returns the stored playlist sync client id, creating and saving a random UUID on the first call
 * or whenever the stored value is null or empty.
 */
package app.playlistsync;

import java.util.UUID;

import app.preferences.AppPreferences;
import app.util2.StringUtils;

/**
 * Provides a persistent client id for playlist synchronization.
 */
public final class DeviceId {
    public static final DeviceId INSTANCE = new DeviceId();

    private DeviceId() {
    }

    public final String getClientId() {
        String clientId = AppPreferences.getPlaylistSyncUuid();
        if (StringUtils.isNullOrEmpty(clientId)) {
            clientId = UUID.randomUUID().toString();
            // Persisted so that later calls return the same id.
            AppPreferences.setPlaylistSyncUuid(clientId);
        }
        return clientId;
    }
}
