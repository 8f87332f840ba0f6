/*
 * Defines the fixed set of nine notification channels and maps push categories to channel IDs.
 * ensureLoaded builds the config array on first request and caches it in a static field, so every
 * later getChannelConfigs call returns that same array. channelIdFor only ever returns IDs present
 * in that array, but never the podcast, offline or services IDs.
 */
package app.notification;

import android.app.NotificationManager;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import push.preferences.PushTopicType;

/**
 * Singleton that provides the notification channel configs and
 * maps push categories to channel IDs.
 *
 */
public final class NotificationChannels {
    public static final NotificationChannels INSTANCE = new NotificationChannels();
    /**
     * Null until the first getChannelConfigs call fills it, and never rebuilt afterwards.
     */
    private static ChannelConfig[] channelConfigs;

    private NotificationChannels() {
    }

    /**
     * Exact matches on four category strings each pick a dedicated channel. Any other category
     * beginning with the SPORTS_TEAM or SPORTS_MATCH prefix, compared case-sensitively, goes to
     * the football channel; everything else goes to misc. For example, "elf_liveticker" yields
     * 020_CHANNEL_ID_LIVE_TICKER_11F, and the SPORTS_MATCH prefix followed by any suffix yields
     * 040_CHANNEL_ID_FOOTBALL_11F.
     */
    public static final String channelIdFor(String category) {
        if (Intrinsics.areEqual(category, "elf_eilmeldung")) {
            return "000_CHANNEL_ID_BREAKING_NEWS_11F";
        }
        if (Intrinsics.areEqual(category, "elf_recommendation")) {
            return "010_CHANNEL_ID_RECOMMENDATIONS_11F";
        }
        if (Intrinsics.areEqual(category, "elf_liveticker")) {
            return "020_CHANNEL_ID_LIVE_TICKER_11F";
        }
        if (Intrinsics.areEqual(category, "elf_11freunde_issue")) {
            return "030_CHANNEL_ID_DIGITAL_ISSUE_11F";
        }
        // A null category short-circuits to misc before any prefix check, so startsWith never
        // receives null.
        return (category == null || (!StringsKt.startsWith(category, PushTopicType.SPORTS_TEAM.getPrefix(), false) && !StringsKt.startsWith(category, PushTopicType.SPORTS_MATCH.getPrefix(), false))) ? "060_CHANNEL_ID_MISC_11F" : "040_CHANNEL_ID_FOOTBALL_11F";
    }

    /**
     * Insertion order is the order in which channels are created, and the IDs carry numeric
     * prefixes from 000 to 090. Breaking news alone uses importance 4 and all others 3.
     * silent is set true for recommendations, digital issue, podcasts, offline content and
     * services, and stays false for the rest.
     */
    private final ArrayList buildChannelConfigs() {
        ArrayList channelConfigs = new ArrayList();
        ChannelConfig channelConfig = new ChannelConfig();
        channelConfig.setId("000_CHANNEL_ID_BREAKING_NEWS_11F");
        channelConfig.setName("Eilmeldungen");
        channelConfig.setDescription("Die allerwichtigsten Ereignisse.");
        channelConfig.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channelConfigs.add(channelConfig);
        ChannelConfig channelConfig2 = new ChannelConfig();
        channelConfig2.setId("010_CHANNEL_ID_RECOMMENDATIONS_11F");
        channelConfig2.setName("Empfehlung der Redaktion");
        channelConfig2.setDescription("Die besten Artikel der KICKPOST Redaktion.");
        channelConfig2.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfig2.setSilent(true);
        channelConfigs.add(channelConfig2);
        ChannelConfig channelConfig3 = new ChannelConfig();
        channelConfig3.setId("020_CHANNEL_ID_LIVE_TICKER_11F");
        channelConfig3.setName("Liveticker");
        channelConfig3.setDescription("Unser preisgekrönter Liveticker direkt auf dein Mobilgerät");
        channelConfig3.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfigs.add(channelConfig3);
        ChannelConfig channelConfig4 = new ChannelConfig();
        channelConfig4.setId("030_CHANNEL_ID_DIGITAL_ISSUE_11F");
        channelConfig4.setName("Das neue KICKPOST Magazin ist da");
        channelConfig4.setDescription("Lies das digitale Magazin direkt in der App.");
        channelConfig4.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfig4.setSilent(true);
        channelConfigs.add(channelConfig4);
        ChannelConfig channelConfig5 = new ChannelConfig();
        channelConfig5.setId("040_CHANNEL_ID_FOOTBALL_11F");
        channelConfig5.setName("Tor-Alarm");
        channelConfig5.setDescription("Alle Tore der von dir abonnierten Fußballspiele und Teams.");
        channelConfig5.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfigs.add(channelConfig5);
        ChannelConfig channelConfig6 = new ChannelConfig();
        channelConfig6.setId("060_CHANNEL_ID_MISC_11F");
        channelConfig6.setName("Sonstiges");
        channelConfig6.setDescription("Sonstige Nachrichten");
        channelConfig6.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfigs.add(channelConfig6);
        ChannelConfig channelConfig7 = new ChannelConfig();
        channelConfig7.setId("070_CHANNEL_ID_PODCASTS_11F");
        channelConfig7.setName("Podcasts");
        channelConfig7.setDescription("");
        channelConfig7.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfig7.setSilent(true);
        channelConfigs.add(channelConfig7);
        ChannelConfig channelConfig8 = new ChannelConfig();
        channelConfig8.setId("080_CHANNEL_ID_OFFLINE_PUBLICATIONS_11F");
        channelConfig8.setName("Offline-Inhalte");
        channelConfig8.setDescription("");
        channelConfig8.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfig8.setSilent(true);
        channelConfigs.add(channelConfig8);
        ChannelConfig channelConfig9 = new ChannelConfig();
        channelConfig9.setId("090_CHANNEL_ID_SERVICES_11F");
        channelConfig9.setName("Dienste");
        channelConfig9.setDescription("");
        channelConfig9.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channelConfig9.setSilent(true);
        channelConfigs.add(channelConfig9);
        return channelConfigs;
    }

    /**
     * Builds only while the cache is empty, so the configs are created once per process.
     */
    private final void ensureLoaded() {
        if (channelConfigs != null) {
            return;
        }
        channelConfigs = (ChannelConfig[]) buildChannelConfigs().toArray(new ChannelConfig[0]);
    }

    /**
     * The returned array is the shared cache itself, so replacing its elements or calling their
     * setters affects every later caller, including the initializer.
     */
    public final ChannelConfig[] getChannelConfigs() {
        ensureLoaded();
        ChannelConfig[] channelConfigArr = channelConfigs;
        Intrinsics.checkNotNull(channelConfigArr);
        return channelConfigArr;
    }
}
