package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.activities.NativeSettingsActivity;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.offline_library.ui.OfflineLibraryActivity;

import transition.IntentFactory;

/**
 * Opens the native screens and pages that ActivityButtons offers, and tells whether the device is
 * offline.
 */
public final class NavigationHelper {

    public static final NavigationHelper instance = new NavigationHelper();

    private NavigationHelper() {
        // no-op
    }

    public static void navigateOfflineLibrary(AppCompatActivity activity) {
        IntentFactory.startActivityForClass(activity, OfflineLibraryActivity.class, null);
    }

    public static void showLibrary(AppCompatActivity activity) {
        navigateOfflineLibrary(activity);
    }

    /** The downloaded publications are listed in the offline library. */
    public void showDownloads(AppCompatActivity activity) {
        navigateOfflineLibrary(activity);
    }

    public static void showOfflineNotice(AppCompatActivity activity) {
        showMessage(R.string.web_util_offline_notice, activity);
    }

    public static void showMessage(@StringRes int messageId, AppCompatActivity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            Snackbar.make(content, messageId, Snackbar.LENGTH_LONG).show();
        }
    }

    public static void showPlaylist(AppCompatActivity activity) {
        FloatingAudioUiHelper.INSTANCE.showPlaylistBottomSheet(activity);
    }

    public static boolean isOfflineMode(AppCompatActivity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static void showSettings(AppCompatActivity activity) {
        IntentFactory.startActivityForClass(activity, NativeSettingsActivity.class, null);
    }

    public void showAccount(AppCompatActivity activity) {
        IntentFactory.openInMainContent(UrlUtils.getAccountUrl(), activity, false);
    }

    public static void showSubscription(AppCompatActivity activity) {
        String shopRoute = MainApplication.getInstance().getProperty("home_url_subscription_shop_route");
        IntentFactory.openInMainContent(UrlUtils.toAbsoluteUrl(shopRoute), activity, false);
    }
}
