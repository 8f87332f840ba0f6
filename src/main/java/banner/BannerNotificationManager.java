/*
 * Shows one database-stored banner notification per displayer banner id and wires up its
 * interactive parts. showBanner reads the current notification from the database and finds or
 * creates the BannerView kept in a static map under the displayer's banner id. Unless a visible
 * banner must be kept, it then posts showBannerOnUi to the UI thread. That method resets the
 * banner and stores the notification id as the banner text for later duplicate checks. It then
 * binds the close button plus a type-specific link, title or spinning ring, shows the banner and
 * may start an auto-dismiss timer. Ring animators live in a second static map under the same id,
 * so closing, hiding, dismissing or re-showing can cancel them, and user clicks come back to the
 * activity as BannerAction values or retry calls.
 */
package banner;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.TouchAreaUtils;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.database.AppDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;
import model.BannerNotification;
import app.util2.StringUtils;

/**
 * This class handles showing ui banner notifications passed as [BannerNotification]s.
 *
 * ##### Persisting and showing notifications from within the app.
 * A [BannerNotification] is stored in the database with [saveBanner] or [saveBannerAsync]. The method [showBanner]
 * displays the current stored notification unless a banner is already showing. A showing banner is only replaced
 * if one of the following conditions is met:
 *
 * * If the given notification id is the id of the currently showing banner notification
 * * If the [enforceNotificationOverwrite] flag in the method [showBanner] is set to true
 */
public final class BannerNotificationManager {

    /**
     * Private so the shared instance below is the only one; the state it works on is held in
     * static maps.
     */
    private BannerNotificationManager() {
    }

    /**
     * Used by the static entry points to reach the private binding helpers.
     */
    public static final BannerNotificationManager instance = new BannerNotificationManager();

    /**
     * One BannerView per displayer banner id, created lazily by getOrCreateBanner and removed only
     * by dismissBanner.
     */
    private static final HashMap<String, BannerView> banners = new HashMap<>();
    /**
     * Running download-ring rotations per banner id; startDownloadRing adds entries and
     * cancelRingAnimation cancels and removes them.
     */
    private static final HashMap<String, ObjectAnimator> animators = new HashMap<>();

    /**
     * Closing hides the banner, stops any ring under the displayer's id and asks the displayer to
     * refresh; the BannerView stays in the banners map for reuse.
     */
    private void bindCloseButton(final BannerView banner, BannerNotificationDisplayer bannerNotificationDisplayer) {
        View closeButton = banner.getContentView().findViewById(R.id.banner_close_button);
        // Enlarges the clickable area around the close icon by 300; the cast requires the layout's
        // close button to be an ImageView.
        TouchAreaUtils.increaseTouchArea$default((ImageView)closeButton, 300, false, false, 12, null);
        closeButton.setOnClickListener(view -> {
            banner.dismiss();
            cancelRingAnimation(bannerNotificationDisplayer.getBannerId());
            bannerNotificationDisplayer.onBannerAction(BannerAction.REFRESH_BANNERS);
        });
    }

    /**
     * Turns the success description into text whose library word opens the offline library;
     * layouts without the link view are left untouched.
     */
    private void bindOfflineLibraryLink(final BannerView banner, final Activity activity) {
        TextView offlinePublicationsLink = banner.getContentView().findViewById(
                R.id.link_to_library_text);
        if (offlinePublicationsLink != null) {
            SpannableString offlineLibraryDescriptionText = new SpannableString(activity.getString(
                    R.string.offline_publications_banner_download_success_description));
            // The click dismisses the banner before handing navigation to the activity, which must
            // implement BannerNotificationDisplayer or the cast fails at click time.
            ClickableSpan clickableLibraryLinkSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    banner.dismiss();
                    ((BannerNotificationDisplayer) activity)
                            .onBannerAction(BannerAction.NAVIGATE_TO_OFFLINE_LIBRARY);
                }

                // Applies the default link colour through the superclass and adds an underline.
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // The search is case-sensitive and starts at position 0; the span end adds 18, the
            // length of the searched word, so exactly that word becomes clickable.
            int libraryTextIndex = StringsKt.indexOf(
                    offlineLibraryDescriptionText, "Offline-Bibliothek", 0, false);
            offlineLibraryDescriptionText.setSpan(
                    clickableLibraryLinkSpan, libraryTextIndex, libraryTextIndex + 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ImageSpan offlineLibraryIcon = new ImageSpan(activity, R.drawable.icon_offline_library_mini);
            // Starting one character past the word's end skips the separator, and the image is
            // drawn in place of every remaining character. Example: the word found at 10 gives a
            // link over 10–28 and an icon from 29 to the end.
            offlineLibraryDescriptionText.setSpan(offlineLibraryIcon, libraryTextIndex + 19, offlineLibraryDescriptionText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            offlinePublicationsLink.setText(offlineLibraryDescriptionText);
            // Without LinkMovementMethod the TextView would not forward touches to the
            // ClickableSpan.
            offlinePublicationsLink.setMovementMethod(LinkMovementMethod.getInstance());
            // Stops the TextView from painting a tap highlight behind the link.
            offlinePublicationsLink.setHighlightColor(Color.TRANSPARENT);
        }
    }

    private void bindPlaylistLink(final BannerView banner, final Activity activity) {
        TextView playlistLink = banner.getContentView().findViewById(R.id.link_to_playlist_text);
        if (playlistLink != null) {
            SpannableString playlistText = new SpannableString(activity.getString(
                            R.string.banner_audios_added_to_playlist_description));
            // Dismisses first, then asks the activity to open the playlist.
            ClickableSpan clickableSyncPlaylistSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    banner.dismiss();
                    ((BannerNotificationDisplayer) activity)
                            .onBannerAction(BannerAction.OPEN_PLAYLIST);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // Fixed offsets: characters 0 through 16 of the localized description form the link.
            playlistText.setSpan(
                    clickableSyncPlaylistSpan, 0, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            playlistLink.setText(playlistText);
            playlistLink.setMovementMethod(LinkMovementMethod.getInstance());
            playlistLink.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * Retry link for failed audio downloads; unlike the download variant it takes no URLs and
     * calls retryAudioDownloads without arguments.
     */
    private void bindAudiosFailedLink(final BannerView banner, final Activity activity) {
        TextView retryLinkField = banner.getContentView().findViewById(R.id.link_to_retry_download);
        if (retryLinkField != null) {
            SpannableString retryDownloadLinkText = new SpannableString(activity.getString(
                    R.string.banner_audios_added_to_playlist_failure_description));
            // Order on click: hide the banner, request a refresh, then start the retry.
            ClickableSpan clickableRetrySpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    banner.dismiss();
                    ((BannerNotificationDisplayer) activity)
                            .onBannerAction(BannerAction.REFRESH_BANNERS);
                    ((BannerNotificationDisplayer) activity)
                            .retryAudioDownloads();
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // Fixed offsets into the localized string: the span covers characters 58 to 76, 19
            // characters in all.
            int textIndex = 58;
            int textEndIndex = 77;
            retryDownloadLinkText.setSpan(
                    clickableRetrySpan, textIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            retryLinkField.setText(retryDownloadLinkText);
            retryLinkField.setMovementMethod(LinkMovementMethod.getInstance());
            retryLinkField.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * The URLs are captured by the click handler and passed unchanged to enqueueDownload;
     * showBannerOnUi passes "" for any field not found in the notification text.
     */
    private void bindDownloadFailedLink(final BannerView banner, final String downloadUrl, final String metaUrl, final Activity activity) {
        TextView retryDownloadLink = banner.getContentView().findViewById(R.id.link_to_retry_download);
        if (retryDownloadLink != null) {
            SpannableString retryDownloadLinkText = new SpannableString(activity.getString(
                    R.string.offline_publications_banner_download_failure_description));
            ClickableSpan clickableRetrySpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    banner.dismiss();
                    ((BannerNotificationDisplayer) activity)
                            .onBannerAction(BannerAction.REFRESH_BANNERS);
                    ((BannerNotificationDisplayer) activity)
                            .enqueueDownload(downloadUrl, metaUrl);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // Fixed offsets: characters 59 to 78, 20 characters, become the retry link.
            int textIndex = 59;
            int textEndIndex = 79;
            retryDownloadLinkText.setSpan(
                    clickableRetrySpan, textIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            retryDownloadLink.setText(retryDownloadLinkText);
            retryDownloadLink.setMovementMethod(LinkMovementMethod.getInstance());
            retryDownloadLink.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * Fills the playlist_added_title view with the synchronized text, so it has an effect only on
     * layouts that contain that view.
     */
    private void bindPlaylistSynchronized(BannerView banner) {
        TextView textField = banner.getContentView().findViewById(
                R.id.playlist_added_title);
        if (textField != null) {
            textField.setText(
                    MainApplication.getInstance().getResources().getString((R.string.banner_playlist_synchronized_description))
            );
        }
    }

    /**
     * One full turn every 1500 ms, repeated without end and at constant speed because of the
     * linear interpolator, until cancelRingAnimation stops it.
     */
    private void startDownloadRing(BannerView banner, String bannerId) {
        ImageView downloadRing = banner.getContentView().findViewById(R.id.download_ring);
        if (downloadRing != null) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(downloadRing, "rotation", 0f, 360f);
            anim.setDuration(1500);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
            // Storing under the banner id overwrites any earlier animator; showBannerOnUi cancels
            // the old one first so none keeps running unreferenced.
            animators.put(bannerId, anim);
        }
    }

    /**
     * Full teardown: besides hiding the view and stopping the ring, it removes the BannerView from
     * the map, so the next showBanner for this displayer builds a new one. No refresh is
     * requested.
     */
    public static final void dismissBanner(BannerNotificationDisplayer bannerNotificationDisplayer) {
        BannerView banner = banners.get(bannerNotificationDisplayer.getBannerId());
        if (banner != null) {
            banner.dismiss();
        }
        instance.cancelRingAnimation(bannerNotificationDisplayer.getBannerId());
        banners.remove(bannerNotificationDisplayer.getBannerId());
    }

    /**
     * Does nothing for ids without an animator; removing the entry keeps a later call from
     * cancelling it again.
     */
    private void cancelRingAnimation(String bannerId) {
        if (animators.containsKey(bannerId)) {
            ObjectAnimator animator = animators.get(bannerId);
            if (animator != null) {
                animator.cancel();
            }
            animators.remove(bannerId);
        }
    }

    /**
     * Deletes every stored notification; banners already on screen are not touched.
     */
    public static final void clearAll() {
        AppDatabase database = AppDatabase.Companion.getDatabase(MainApplication.getInstance().getApplicationContext());
        database.bannerNotificationDao().deleteAll();
    }

    /**
     * Like dismissBanner, but keeps the BannerView in the map for reuse and can ask the displayer
     * to refresh.
     */
    public static final void hideBanner(
            BannerNotificationDisplayer bannerNotificationDisplayer, boolean refreshBanners) {
        BannerView banner = banners.get(bannerNotificationDisplayer.getBannerId());
        if (banner != null) {
            banner.dismiss();
        }
        instance.cancelRingAnimation(bannerNotificationDisplayer.getBannerId());
        if (refreshBanners) {
            bannerNotificationDisplayer.onBannerAction(BannerAction.REFRESH_BANNERS);
        }
    }

    private void bindPlaylistAddedTitle(BannerView banner, int numberOfAddedEntries) {
        TextView titleTextField = banner.getContentView().findViewById(R.id.playlist_added_title);
        if (titleTextField != null) {
            // The count both selects the plural form and fills the format argument, so 1 and 3 may
            // pick different wordings, each showing its number.
            titleTextField.setText(
                    MainApplication.getInstance().getResources().getQuantityString(R.plurals.banner_audios_added_to_playlist_title, numberOfAddedEntries, numberOfAddedEntries)
            );
        }
    }

    /**
     * Returns the cached view or a new one; a NullPointerException during lookup is logged and
     * turned into null, which showBanner treats as "show nothing".
     */
    private BannerView getOrCreateBanner(String notificationId) {
        try {
            if (!banners.containsKey(notificationId)) {
                banners.put(notificationId, new BannerView());
            }
            return banners.get(notificationId);
        } catch (NullPointerException e) {
            Log.e("BannerNotifManager", "Unexpected NullpointerException when retrieving banner for Id: " + notificationId + ": " + e.getMessage());
            return null;
        }
    }

    // The text field holds "#xOx#"-separated entries of the form "<fieldName><value>"
    private String extractField(BannerNotification bannerNotification, String fieldName) {
        // Example: text "audioAmount=3#xOx#metaUrl=m" with field "audioAmount=" splits into two
        // entries. The first contains the field, and splitting it on the field yields "" and "3",
        // so "3" is returned. Matching uses contains, so the first entry holding the name anywhere
        // wins; no match or any exception yields "".
        try {
            List<String> entries = StringsKt.split(bannerNotification.getText(), new String[]{"#xOx#"}, false, 0);
            for (String entry : entries) {
                if (StringsKt.contains(entry, fieldName, false)) {
                    List<String> result = StringsKt.split(entry, new String[]{fieldName}, false, 0);
                    return result.get(1);
                }
            }

            return "";
        } catch (Exception e) {
            Log.e("BannerNotifManager", "error parsing banner notification text field: " + e.getMessage());
            return "";
        }
    }

    /**
     * An empty or non-numeric value yields 0, so a missing "audioAmount=" field shows the
     * zero-count title.
     */
    private int extractIntField(BannerNotification bannerNotification, String fieldName) {
        String stringValue = extractField(bannerNotification, fieldName);
        try {
            return Integer.valueOf(stringValue);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True only when a non-empty id equals the banner text, which showBannerOnUi sets to the shown
     * notification's id; this lets a visible banner be replaced when it shows the same
     * notification.
     */
    private boolean isDuplicate(BannerView bannerView, String notificationId) {
        return !StringUtils.isNullOrEmpty(notificationId) && Objects.equals(notificationId, bannerView.getText());
    }


    /**
     * Plain insert, without the existence check that saveBannerAsync performs.
     */
    public static final void saveBanner(BannerNotification bannerNotification) {
        AppDatabase.Companion.getDatabase(MainApplication.getInstance().getApplicationContext()).bannerNotificationDao().insert(bannerNotification);
    }

    public static final void showBanner(
            View bannerAnchorView,
            Activity bannerNotificationDisplayer,
            AnimationType animationType,
            boolean enforceNotificationOverwrite,
            String overwritingNotificationId
    ) {
        // The database read runs on the calling thread; only the view work is posted to the UI
        // thread below.
        AppDatabase database = AppDatabase.Companion.getDatabase(MainApplication.getInstance().getApplicationContext());
        BannerNotification notification = database.bannerNotificationDao().getCurrent();
        BannerNotificationManager manager = instance;
        // The activity must implement BannerNotificationDisplayer; its banner id keys both static
        // maps.
        BannerView banner = manager.getOrCreateBanner(((BannerNotificationDisplayer)bannerNotificationDisplayer).getBannerId());

        if (banner == null) {
            return;
        }
        // A visible banner is kept unless overwrite is forced or the given id matches the one it
        // shows. For example, a visible banner "a" is refreshed for id "a" but stays for id "b".
        if (banner.isVisible() && !enforceNotificationOverwrite && !manager.isDuplicate(banner, overwritingNotificationId)) {
            return;
        }
        // runOnUiThread runs the call at once when already on the UI thread and queues it
        // otherwise.
        bannerNotificationDisplayer.runOnUiThread(() -> {
            showBannerOnUi(animationType, banner, bannerNotificationDisplayer, notification, bannerAnchorView);
        });
    }

    private static final void showBannerOnUi(AnimationType animationType, BannerView banner,
                                             Activity bannerNotificationDisplayer,
                                             BannerNotification bannerNotification, View bannerAnchorView) {
        // DEFAULT_ANIMATION passes null; every other type passes 0.
        Integer initialVisibility = animationType == AnimationType.DEFAULT_ANIMATION ? null : 0;

        banner.setAnimationStyle(initialVisibility);

        // The ring is stopped before the old banner is hidden, so a rotation from an earlier
        // download notification does not outlive it.
        instance.cancelRingAnimation(((BannerNotificationDisplayer)bannerNotificationDisplayer).getBannerId());

        banner.dismiss();
        // With no stored notification the banner ends up hidden, so showBanner also clears a
        // banner whose notification was deleted.
        if (bannerNotification == null) {
            return;
        }


        // The id stored here is what isDuplicate later compares against.
        banner.setText(bannerNotification.getId());

        // The banner level is derived from the notification type; the last argument is true for
        // every notification.
        banner.configure(bannerAnchorView, bannerNotificationDisplayer, BannerLevel.companion.fromType(bannerNotification.getType()), true);

        instance.bindCloseButton(banner, ((BannerNotificationDisplayer)bannerNotificationDisplayer));
        // Unlisted types get only the configured content and the close button.
        switch (bannerNotification.getType()) {
            case "type_audios_download_failed":
                instance.bindAudiosFailedLink(banner, bannerNotificationDisplayer);
                break;
            case "type_audio_entries_added":
                // The count comes from the "audioAmount=" entry of the text and falls back to 0.
                instance.bindPlaylistAddedTitle(banner, instance.extractIntField(bannerNotification, "audioAmount="));
                instance.bindPlaylistLink(banner, bannerNotificationDisplayer);
                break;
            case "type_playlist_synchronized":
                instance.bindPlaylistSynchronized(banner);
                instance.bindPlaylistLink(banner, bannerNotificationDisplayer);
                break;
            case "type_download_ongoing":
                // Ongoing downloads get a spinning ring instead of a link; it runs until the
                // banner is closed, hidden, dismissed or re-shown.
                instance.startDownloadRing(banner, ((BannerNotificationDisplayer)bannerNotificationDisplayer).getBannerId());
                break;
            case "type_download_successful":
                instance.bindOfflineLibraryLink(banner, bannerNotificationDisplayer);
                break;
            case "type_download_failed":
                instance.bindDownloadFailedLink(banner, instance.extractField(bannerNotification, "downloadUrl="), instance.extractField(bannerNotification, "metaUrl="), bannerNotificationDisplayer);
                break;
        }
        banner.show();
        // Runs after the banner is shown and starts a timer only for auto-dismiss notifications.
        instance.applyDisplayTime(bannerNotification, (BannerNotificationDisplayer)bannerNotificationDisplayer);
    }

    /**
     * Stores the notification, inserting it or overwriting the fields of an existing row with the
     * same id.
     */
    public static final void saveBannerAsync(BannerNotification bannerNotification) {
        AppDatabase database = AppDatabase.Companion.getDatabase(MainApplication.getInstance().getApplicationContext());
        // Running the lookup and the write in one transaction keeps another write from slipping in
        // between the check and the insert.
        database.runInTransaction(() -> upsertBanner(database, bannerNotification));
    }

    private static final void upsertBanner(AppDatabase db, BannerNotification bannerNotification) {
        // An unknown id inserts the whole row; a known one updates type, auto-dismiss flag,
        // duration and text.
        if (db.bannerNotificationDao().findById(bannerNotification.getId()) == null) {
            db.bannerNotificationDao().insert(bannerNotification);
        } else {
            db.bannerNotificationDao().update(bannerNotification.getId(), bannerNotification.getType(),
                    bannerNotification.isAutoDismiss(), bannerNotification.getDisplayDuration(), bannerNotification.getText());
        }
    }

    private void applyDisplayTime(BannerNotification bannerNotification, BannerNotificationDisplayer bannerNotificationDisplayer) {
        if (bannerNotification.isAutoDismiss()) {
            // A duration of 0 or less falls back to 4: 0 gives 4, while 10 is passed as 10.
            bannerNotificationDisplayer.startSleepTimer(bannerNotification.getDisplayDuration() > 0 ? bannerNotification.getDisplayDuration() : 4);
        }
    }
}
