/*
 * Answers build and device questions for the rest of the app. These cover API-level comparisons
 * against Build.VERSION.SDK_INT, debug-build detection from the package name, version code and
 * name from PackageManager, a user-agent string, PendingIntent flag helpers, and the advertising
 * id. The named flags near the end are one-line aliases, many of them resolving to one of the API
 * checks, so moving a threshold changes every caller of that alias. getAdvertisingId blocks its
 * calling thread until a background AsyncTask finishes.
 */
package app.util2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class FeatureFlags {

    /**
     * Used to reach the instance-only helpers getPackageInfo and getAppVersionName from the static
     * methods.
     */
    public static final FeatureFlags INSTANCE = new FeatureFlags();

    private FeatureFlags() {}

    public static final boolean isDebugBuild(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final String package_name = context.getPackageName();
        // Decided only by the package-name suffix: "x.app.debug" gives true and "x.app" gives
        // false.
        return package_name.endsWith(".debug");
    }

    // Common API-level convenience helpers

    public static boolean isApi31OrLater() {
        // VERSION_CODES.S is API 31.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    // Conditional pending intent flags for API compatibility
    public static int addImmutableFlag(final int baseFlags) {
        // On API 31 and later, FLAG_IMMUTABLE is ORed in; below that the flags pass through
        // unchanged. For example, FLAG_UPDATE_CURRENT on API 33 becomes FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE.
        if (isApi31OrLater()) {
            return baseFlags | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return baseFlags;
        }
    }

    public static int addMutableFlag(final int baseFlags) {
        // FLAG_MUTABLE is defined by the platform only from API 31, so older devices get the base
        // flags untouched.
        if (isApi31OrLater()) {
            return baseFlags | PendingIntent.FLAG_MUTABLE;
        } else {
            return baseFlags;
        }
    }

    private PackageInfo getPackageInfo(final Context context) {
        PackageInfo packInfo = null;
        try {
            // Returns null after logging when the package lookup throws NameNotFoundException, so
            // both callers below check for null.
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("BuildUtils", "Error retrieving package manager: " + e.getMessage());
        }
        return packInfo;
    }

    // get version code
    public static int getVersionCode(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final PackageInfo packInfo = INSTANCE.getPackageInfo(context);
        // Falls back to 0 when no package info could be read.
        return packInfo != null ? packInfo.versionCode : 0;
    }

    // get version name
    public static String getVersionName(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final PackageInfo packInfo = INSTANCE.getPackageInfo(context);
        String vers_name = null;
        if(packInfo!=null) {
            vers_name = packInfo.versionName;
        }
        // Covers both a failed lookup and a null versionName with the same fallback text, so the
        // result is never null.
        if(vers_name==null) {
            vers_name = "Unable to determine version";
        }
        return vers_name;
    }

    /**
     * Returns an exhaustive version string including platform and device info.
     */
    public static String buildUserAgent(final Context context){
        // Builds "<label> <versionName> (Android <release> (API Level <sdk>); <device>; <model>;
        // <product>; <manufacturer>; ) <fixed suffix>" and logs it at debug level on every call.
        // getUserAgent and userAgent return exactly this.
        Intrinsics.checkNotNullParameter(context, "context");

        final StringBuilder builder = new StringBuilder();
        builder.append("Newsreader Android App ");
        // Uses getAppVersionName rather than getVersionName, so a failed lookup puts the exception
        // message into the string.
        builder.append(INSTANCE.getAppVersionName(context));
        builder.append(" (Android ");
        builder.append(Build.VERSION.RELEASE);
        builder.append(" (API Level ");
        builder.append(Build.VERSION.SDK_INT);
        builder.append("); ");
        builder.append(Build.DEVICE);
        builder.append("; ");
        builder.append(Build.MODEL);
        builder.append("; ");
        builder.append(Build.PRODUCT);
        builder.append("; ");
        builder.append(Build.MANUFACTURER);
        builder.append("; ");
        builder.append(")");
        builder.append(" 5.122092");
        Log.d("BuildUtils", builder.toString());
        return builder.toString();
    }

    //Returns just the version name
    public String getAppVersionName(final Context context) {
        // Unlike getVersionName, a failed lookup returns text that includes the exception message.
        // A null versionName makes the check below throw, and that exception is not caught here.
        Intrinsics.checkNotNullParameter(context, "context");
        String version;
        try {
            final PackageInfo pack_info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pack_info.versionName;
            Intrinsics.checkNotNull(version);
        } catch (final PackageManager.NameNotFoundException e) {
            version = "Unable to determine version: " + e.getMessage();
        }
        return version;
    }

    public static String getAdvertisingId(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String advertisingId = null;
        try {
            // execute() queues the task, and get() waits for its result. Cancellation,
            // interruption or an exception inside the task are logged and leave the result null.
            // The context is held only weakly, so a collected context also yields null.
            advertisingId = new AdvertisingIdTask(new WeakReference<>(context)).execute().get();
        } catch (final CancellationException e) {
            Log.d("BuildUtils", "CancellationException");
        } catch (final InterruptedException e) {
            Log.d("BuildUtils", "InterruptedException");
        } catch (final ExecutionException e) {
            Log.d("BuildUtils", "ExecutionException");
        }

        return advertisingId;
    }

    /**
     * Holds a raw WeakReference, so get() returns Object and is cast to Context before use.
     */
    public static final class AdvertisingIdTask extends AsyncTask<Unit, Void, String> {

        private final WeakReference contextRef;

        public AdvertisingIdTask(final WeakReference contextWeakReference) {
            super();
            Intrinsics.checkNotNullParameter(contextWeakReference, "contextWeakReference");
            this.contextRef = contextWeakReference;
        }

        /**
         * Returns the id only when info was obtained and limited ad tracking is off, and null in
         * every other case. The four listed exceptions are logged and treated as no info; any
         * other exception surfaces through get() as an ExecutionException.
         */
        protected String fetchAdvertisingId(final Unit... params) {

            Intrinsics.checkNotNullParameter(params, "params");

            String advertisingId = null;

            AdvertisingIdClient.Info info;
            try {
                // A context that has already been collected skips the lookup and leads to a null
                // result.
                if (this.contextRef.get() != null) {
                    final Object obj = this.contextRef.get();
                    Intrinsics.checkNotNull(obj);
                    info = AdvertisingIdClient.getAdvertisingIdInfo((Context) obj);
                } else {
                    info = null;
                }
            } catch (final GooglePlayServicesNotAvailableException googlePlayServicesNotAvailableException) {
                Log.d("BuildUtils", "Couldn't get advertiser id");
                info = null;
            } catch (final GooglePlayServicesRepairableException googlePlayServicesRepairableException) {
                Log.d("BuildUtils", "Couldn't get advertiser id");
                info = null;
            } catch (final IllegalStateException illegalStateException) {
                Log.d("BuildUtils", "Couldn't get advertiser id");
                info = null;
            } catch (final IOException ioexception) {
                Log.d("BuildUtils", "Couldn't get advertiser id");
                info = null;
            }

            // When the user has limited ad tracking, the id is withheld and null is returned.
            if(info!=null && !info.isLimitAdTrackingEnabled()) {
                advertisingId = info.getId();
            }


            return advertisingId;
        }

        @Override
        public String doInBackground(final Unit[] params) {
            return fetchAdvertisingId(params) ;
        }
    }

    // API level check functions
    public static boolean isBeforeApi23() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M; }

    /**
     * VERSION_CODES.M is API 23. isBeforeApi23 and isApi23OrLater are exact complements.
     */
    public static boolean isApi23OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; }

    public static boolean isApi24OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; }

    /**
     * VERSION_CODES.O is API 26. For any SDK_INT, exactly one of isBeforeApi26 and isApi26OrLater
     * is true.
     */
    public static boolean isBeforeApi26() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O; }

    public static boolean isApi26OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    /**
     * VERSION_CODES.P is API 28.
     */
    public static boolean isBeforeApi28() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.P; }

    public static boolean isApi28OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; }

    /**
     * VERSION_CODES.Q is API 29.
     */
    public static boolean isApi29OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }

    public static boolean isApi30OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }

    /**
     * Exact complement of isApi30OrLater, where VERSION_CODES.R is API 30.
     */
    public static boolean isBeforeApi30() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.R; }

    /**
     * VERSION_CODES.TIRAMISU is API 33.
     */
    public static boolean isApi33OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU; }
    public static boolean isBeforeApi31() {
        // Exact complement of isApi31OrLater.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    // Named flags used by the callers, each one of the API checks above

    public static boolean isEnabled(final app.util.Feature feature) { return true; }

    /**
     * Same result as isDebugBuild, so it depends only on the ".debug" package suffix.
     */
    public static boolean isDeveloperOverride(final Context context) { return isDebugBuild(context); }

    /**
     * Same as getVersionCode, so it is 0 when the package info is unavailable.
     */
    public static int defaultVersionCode(final Context context) { return getVersionCode(context); }

    public static String getUserAgent(final Context context) { return buildUserAgent(context); }

    public static String userAgent(final Context context) { return buildUserAgent(context); }

    /**
     * Both this and addAllowUnsafeImplicitFlag return addImmutableFlag's result; neither adds any
     * other flag.
     */
    public static int pendingIntentFlags(final int baseFlags) { return addImmutableFlag(baseFlags); }

    public static int addAllowUnsafeImplicitFlag(final int baseFlags) { return addImmutableFlag(baseFlags); }

    // old WebViews have no onPageCommitVisible and start their error page right after an error
    public static boolean isErrorTrackingEnabled() { return isBeforeApi23(); }

    /**
     * True only below API 23, the same test as isErrorTrackingEnabled.
     */
    public static boolean isBlankPageOnFinishedEnabled() { return isBeforeApi23(); }

    public static boolean isNativeNavigationEnabled() { return isApi23OrLater(); }

    /**
     * Exact complement of isBlankPageOnFinishedEnabled, so exactly one of the two is true on any
     * device.
     */
    public static boolean isBlankPageOnCommitVisibleEnabled() { return isApi23OrLater(); }

    public static boolean isPlaybackSpeedSupported() { return isApi23OrLater(); }

    /**
     * Same API 23 threshold as isPlaybackSpeedSupported, so the two always agree.
     */
    public static boolean isPlaySpeedEnabled() { return isApi23OrLater(); }

    public static boolean isTintSupported() { return isApi23OrLater(); }

    public static boolean isLightSystemBarsEnabled() { return isApi23OrLater(); }

    /**
     * Like the two flags after it, this is true from API 26 on.
     */
    public static boolean isForegroundServiceEnabled() { return isApi26OrLater(); }

    public static boolean isAudioFocusRequestSupported() { return isApi26OrLater(); }

    public static boolean isTooltipEnabled() { return isApi26OrLater(); }

    // before notification channels the sound is chosen per notification
    public static boolean isCustomSoundSupported() { return isBeforeApi26(); }

    /**
     * Same below-API-26 test as isCustomSoundSupported.
     */
    public static boolean useLegacyPushSettings() { return isBeforeApi26(); }

    // dark mode follows the battery saver below API 29, the system setting from API 29 on
    public static boolean useBatterySaverForDarkMode() { return !isApi29OrLater(); }

    /**
     * Returns useBatterySaverForDarkMode, so it is true only below API 29, the opposite of
     * isApi29OrLater.
     */
    public static boolean isSystemDarkModeSupported() { return useBatterySaverForDarkMode(); }

    public static boolean isWidgetAutoUpdateEnabled() { return isApi29OrLater(); }

    // ForegroundInfo with a service type from API 29 on
    public static boolean supportsForegroundServiceType() { return isApi29OrLater(); }

    /**
     * The four foreground-service-type flags, including supportsForegroundServiceType, all return
     * isApi29OrLater and always agree.
     */
    public static boolean requiresForegroundServiceType() { return isApi29OrLater(); }

    public static boolean isForegroundServiceTypeEnabled() { return isApi29OrLater(); }

    public static boolean isForegroundServiceTypeSupported() { return isApi29OrLater(); }

    /**
     * True from API 30 on.
     */
    public static boolean isEdgeToEdgeEnabled() { return isApi30OrLater(); }

    // RemoteViews can clip images to their outline from API 31 on
    public static boolean isRoundedImagesEnabled() { return isApi31OrLater(); }

    /**
     * Exact complement of isRoundedImagesEnabled: below API 31 this is true, and from API 31 on
     * the other is true instead.
     */
    public static boolean isFallbackCornersEnabled() { return isBeforeApi31(); }
}
