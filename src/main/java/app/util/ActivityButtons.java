/*
 * Wires two library buttons on an activity's screen and forwards navigation, message and mode
 * queries to NavigationHelper. bindButtons finds each button by id and adds a click listener that
 * calls back into the activity, which must implement LibraryHost. unbindButtons removes those
 * listeners again. Apart from the listeners it installs, the class keeps no state, and each call
 * takes the activity it acts on.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import de.android.elffreunde.R;

import app.callbacks.LibraryHost;

public final class ActivityButtons {

    public static final ActivityButtons instance = new ActivityButtons();

    private ActivityButtons() {
        // private constructor, singleton
    }

    /**
     * Each button is looked up on its own and skipped if the layout lacks it, so this works on
     * screens that have only one of the two buttons or neither.
     */
    public static final void bindButtons(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Button offlineActionButton = (Button) activity.findViewById(R.id.button_offline_library);
        if (offlineActionButton != null) {
            offlineActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityButtons.openOfflineLibrary(activity, v);
                }
            });
        }

        Button openAudioPlaylistButton = (Button) activity.findViewById(R.id.button_audio_playlist);
        if (openAudioPlaylistButton != null) {
            // The playlist button is made visible before its listener is set, so the button shows
            // even if the layout hides it by default.
            openAudioPlaylistButton.setVisibility(View.VISIBLE);
        }

        if (openAudioPlaylistButton != null) {
            // The anonymous listeners capture the activity, so each button holds a reference to it
            // until unbindButtons clears the listener.
            openAudioPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityButtons.openAudioPlaylist(activity, v);
                }
            });
        }
    }

    public static final void navigateOfflineLibrary(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.navigateOfflineLibrary(activity);
    }

    /**
     * The activity is cast to LibraryHost only when the button is clicked, so an activity that
     * does not implement it fails with a ClassCastException at click time, not at bind time.
     */
    private static final void openOfflineLibrary(AppCompatActivity activity, View v) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        ((LibraryHost) activity).openOfflineLibrary();
    }

    private static final void openAudioPlaylist(AppCompatActivity activity, View v) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        ((LibraryHost) activity).openAudioPlaylist();
    }

    public static final void showDownloads(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Unlike most of the neighbouring wrappers, this one and showAccount call through
        // NavigationHelper.instance rather than a static method.
        NavigationHelper.instance.showDownloads(activity);
    }

    public static final void showOfflineNotice(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.showOfflineNotice(activity);
    }

    public static final void showMessage(int messageId, AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.showMessage(messageId, activity);
    }

    public static final void showPlaylist(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.showPlaylist(activity);
    }

    public static final void showLibrary(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.showLibrary(activity);
    }

    public static final boolean isOfflineMode(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        return NavigationHelper.isOfflineMode(activity);
    }

    public static final void showSettings(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.showSettings(activity);
    }

    /**
     * Clears the listeners set by bindButtons, dropping the button references to the activity;
     * buttons that are absent or have no listener are left untouched.
     */
    public static final void unbindButtons(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Button offlineActionButton = (Button) activity.findViewById(R.id.button_offline_library);
        if (offlineActionButton != null && offlineActionButton.hasOnClickListeners()) {
            offlineActionButton.setOnClickListener(null);
        }

        Button openAudioPlaylistButton = (Button) activity.findViewById(R.id.button_audio_playlist);
        if (openAudioPlaylistButton != null && openAudioPlaylistButton.hasOnClickListeners()) {
            openAudioPlaylistButton.setOnClickListener(null);
        }
    }

    public static final void showAccount(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.instance.showAccount(activity);
    }

    public static final void showSubscription(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        NavigationHelper.showSubscription(activity);
    }
}
