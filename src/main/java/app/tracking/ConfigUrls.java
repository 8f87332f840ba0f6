package app.tracking;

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
}
