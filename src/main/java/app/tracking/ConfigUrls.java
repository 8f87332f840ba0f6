/*
 * Maps each SessionType to its fixed config URL and resource-name prefix, and lets an app string
 * resource replace a URL. A null session type yields empty strings from both lookups.
 */
package app.tracking;

import android.content.Context;

abstract class ConfigUrls {
    static boolean isSzmSession(SessionType sessionType) {
        return sessionType == SessionType.SZM;
    }

    static String getConfigUrl(SessionType sessionType) {
        return sessionType == SessionType.SZM ? "https://config.ioam.de/appcfg.php" : sessionType == SessionType.OEWA ? "https://config-at.iocnt.net/appcfg.php" : "";
    }

    static String getUrlPrefix(SessionType sessionType) {
        return sessionType == SessionType.SZM ? "szm_" : sessionType == SessionType.OEWA ? "oewa_" : "";
    }

    // the app's string resource "daltalix_<prefix><kind>_url" (kind "config" or "event") replaces
    // the fixed URL where the app defines it
    static String fromSetting(Context context, SessionType sessionType, String kind, String fixedUrl) {
        // For example, SZM with kind "event" looks up "daltalix_szm_event_url"; getIdentifier
        // returns 0 when no such resource exists, and the fixed URL is then kept.
        int id = context.getResources().getIdentifier("daltalix_" + getUrlPrefix(sessionType) + kind + "_url", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fixedUrl;
    }
}
