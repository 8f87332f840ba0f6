/*
 * Device, locale and app data sent with the client and application parts of a payload.
 * The identifiers in uuids depend on the privacy setting and on the "uuids" switches of the
 * config's client part: ACK sends the installation id and the advertising id, LIN only the
 * installation id, PIO none. Both are sent salted and hashed (Hashes.hashSalted), never raw.
 */
package app.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class DeviceInfo {
    final Map<String, String> uuids = new HashMap<>();
    final String resolution;
    final int dpi;
    final String screenSize;
    final String language;
    final String country;
    final String osVersion;
    final String platform;
    final String carrier;
    final String bundleIdentifier;
    final String bundleVersion;

    DeviceInfo(Context context, MessageKind privacySetting, JSONObject clientConfig) {
        JSONObject uuidConfig = clientConfig != null ? clientConfig.optJSONObject("uuids") : null;
        if (privacySetting != null && privacySetting != MessageKind.PIO && uuidConfig != null) {
            if (uuidConfig.optBoolean("installationId", false)) {
                String installationId = InstallationIdStore.getInstallationId(context);
                if (installationId != null) {
                    uuids.put("installationId", Hashes.hashSalted(installationId));
                }
            }
            if (privacySetting == MessageKind.ACK && uuidConfig.optBoolean("advertisingIdentifier", false)) {
                String advertisingId = AdvertisingIds.getAdvertisingId(context);
                if (advertisingId != null) {
                    uuids.put("advertisingIdentifier", Hashes.hashSalted(advertisingId));
                }
            }
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        dpi = metrics.densityDpi;
        double inches = Math.sqrt(Math.pow(metrics.widthPixels / (double) metrics.xdpi, 2) + Math.pow(metrics.heightPixels / (double) metrics.ydpi, 2));
        screenSize = String.format(Locale.US, "%.1f", inches);

        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
        osVersion = Build.VERSION.RELEASE;
        platform = Build.MODEL;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = telephony != null ? telephony.getNetworkOperatorName() : "";

        bundleIdentifier = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Logger.warn(e + " when reading the app version: " + e.getMessage());
        }
        bundleVersion = versionName;
    }
}
