/*
 * Reads the device advertising identifier through Google Play Services. It returns the identifier
 * only when the services report SUCCESS and the user has not turned on limited ad tracking. Every
 * other outcome, including any exception from the identifier client, is logged at info level and
 * returns null, so callers must expect null.
 */
package app.tracking;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

abstract class AdvertisingIds {
    static String getAdvertisingId(Context context) {
        String advertisingId = null;

        // Availability is checked first so that the identifier client is only called when Play
        // Services report SUCCESS; each other status only logs a message.
        switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)) {
            case ConnectionResult.SUCCESS: {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // With limited ad tracking on, the ID is not read at all and the method
                    // returns null.
                    if (!info.isLimitAdTrackingEnabled()) {
                        advertisingId = info.getId();
                        if (advertisingId == null) {
                            Logger.info("Advertising ID is null.");
                        }
                    } else {
                        Logger.info("Limited AdTracking is enabled.");
                    }
                } catch (Exception exc) {
                    // Any exception from getAdvertisingIdInfo or the Info calls ends here and
                    // leaves the result null.
                    Logger.info("Failed to obtain advertising identifier due to unknown error in Google Play Services");
                }
                break;
            }
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID: {
                Logger.info("Google Play Services invalid, out-of-date or disabled.");
                break;
            }
            case ConnectionResult.SERVICE_UPDATING: {
                Logger.info("Google Play Services are currently being updated on device. Retry after update completed.");
                break;
            }
            case ConnectionResult.SERVICE_MISSING: {
                Logger.info("Google Play Services not available or missing permissions.");
                break;
            }
            case ConnectionResult.NETWORK_ERROR:
            case ConnectionResult.INTERNAL_ERROR: {
                Logger.info("Google Play Services not available due to unknown error.");
                break;
            }
            case ConnectionResult.SERVICE_MISSING_PERMISSION: {
                Logger.info("Google Play Services not available or missing permissions.");
                break;
            }
            // Statuses not named above also return null.
            default: {
                Logger.info("Google Play Services not available due to unknown error.");
                break;
            }
        }

        return advertisingId;
    }
}
