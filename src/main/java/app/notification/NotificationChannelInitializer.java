/*
 * Registers the app's notification channels with the system on API 26 and later; below that
 * nothing happens. createNotificationChannels first deletes the legacy IDs from DefaultChannelIds.
 * It then walks the configs from NotificationChannels and builds each channel with its ID, name,
 * importance and description. Before handing each channel to the NotificationManager, it makes the
 * channel either silent or gives it the bundled alarm sound.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;

import de.tordevo.android.app.spon.application.MainApplication;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.util2.FeatureFlags;

/**
 *
 * Notification Channel initializer
 *
 */
public final class  NotificationChannelInitializer  {
    public static final NotificationChannelInitializer INSTANCE = new NotificationChannelInitializer();

    private NotificationChannelInitializer() {}

    /**
     * Legacy deletion runs before creation, so the old IDs are gone before the current set is
     * registered. Calling this again repeats both steps.
     */
    public static void createNotificationChannels(ContextWrapper contextWrapper) {
        Intrinsics.checkNotNullParameter(contextWrapper, "contextWrapper");
        if (FeatureFlags.isApi26OrLater()) {
            NotificationChannelInitializer notificationChannelInitializer = INSTANCE;
            notificationChannelInitializer.deleteLegacyChannels(contextWrapper);
            for (ChannelConfig channelConfig : NotificationChannels.INSTANCE.getChannelConfigs()) {
                Log.d("NotificationChannelInit", "setting notification channel " + channelConfig.getId());
                ChannelSupport.init();
                // Importance comes straight from the config: 4 (IMPORTANCE_HIGH) for breaking news
                // and 3 (IMPORTANCE_DEFAULT) for the rest.
                NotificationChannel create = new NotificationChannel(channelConfig.getId(), channelConfig.getName(), channelConfig.getImportance());
                create.setDescription(channelConfig.getDescription());
                if (channelConfig.isSilent()) {
                    INSTANCE.muteChannel(create);
                } else {
                    INSTANCE.setAlarmSound(create);
                }
                NotificationManager notificationManager = (NotificationManager) contextWrapper.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(create);
                
            }
        }
    }

    /**
     * Repeats the API check itself, so it does nothing on older devices even when called directly.
     * Each listed ID is removed through the NotificationManager.
     */
    private void deleteLegacyChannels(ContextWrapper context) {
        if (FeatureFlags.isApi26OrLater()) {
            List<String> defaultChannelIds = DefaultChannelIds.getDefaultChannelIds();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
            for (int i = 0; i < defaultChannelIds.size(); i++) {
                notificationManager.deleteNotificationChannel(defaultChannelIds.get(i));
                
            }
        }
    }

    /**
     * Passing null for both the sound URI and the audio attributes leaves the channel without
     * sound.
     */
    private void muteChannel(NotificationChannel notificationChannel) {
        if (FeatureFlags.isApi26OrLater()) {
            notificationChannel.setSound(null, null);
        }
    }

    private void setAlarmSound(NotificationChannel notificationChannel) {
        if (FeatureFlags.isApi26OrLater()) {
            // The URI names the raw resource called alarm inside this app's own package, whose
            // name comes from MainApplication.
            AudioAttributes build = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            notificationChannel.setSound(Uri.parse("android.resource://" + MainApplication.getInstance().getPackageName() + "/raw/alarm"), build);
            
        }
    }
}
