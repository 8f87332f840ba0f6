/*
 * Runs the app rating flow on stored preferences: maybeShowRating reads an AppRatingStatus and a
 * timestamp from AppPreferences and opens a star-rating form once enough time has passed since
 * that timestamp. showRatingPrompt takes a star score, stores SHOW_NEVER, and builds either a
 * contact dialog (below four stars) whose button launches a mail intent or a store dialog (four or
 * more) whose button opens a Google Play link. setShowLater restarts the timestamp so the next
 * wait begins again. All state lives in AppPreferences, and the singleton has no fields.
 */
package de.tordevo.android.app.spon.rating;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.preferences.AppPreferences;
import app.util.ButtonStyler;

import kotlin.collections.CollectionsKt;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.stepstone.apprating.AppRatingDialog;

import kotlin.jvm.internal.Intrinsics;

import prompt.AppRatingStatus;

import app.util2.NightModeUtils;

/**
 * Decides when the user is prompted to rate the app and handles the follow-up dialogs, i.e. contacting
 * the developers or reviewing the app in the Google Play store.
 */
public final class AppRatingPrompt {

    /**
     * Shared instance through which the static entry points reach the private dialog helpers.
     */
    public static final AppRatingPrompt instance = new AppRatingPrompt();

    private AppRatingPrompt() {
        // Singleton.
    }

    /**
     * Scores below four take the contact path and four or above take the store path; for example,
     * 3 goes negative while 4 and 5 go positive. Both branches store SHOW_NEVER first, so
     * maybeShowRating will not offer the form again after any score.
     */
    public static void showRatingPrompt(FragmentActivity activity, int rating) {
        // Throws at once for a null activity instead of failing later inside a dialog builder.
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (rating < 4) {
            setNeverShow();
            instance.showNegativeDialog(activity);
        } else {
            setNeverShow();
            instance.showPositiveDialog(activity);
        }
    }

    public static void setNeverShow() {
        AppPreferences.setAppRatingStatus(AppRatingStatus.SHOW_NEVER);
    }

    /**
     * Stores SHOW_LATER and restarts the clock from now, so maybeShowRating waits ten days from
     * this call rather than from the first timestamp.
     */
    public static void setShowLater() {
        AppPreferences.setAppRatingStatus(AppRatingStatus.SHOW_LATER);
        AppPreferences.setAppRatingDialogTimestamp(System.currentTimeMillis());
    }

    /**
     * True only once the current time is strictly past the stored timestamp plus the duration; for
     * example, timestamp 1,000 with duration 604,800,000 first becomes true at 604,801,001 ms.
     */
    private boolean hasElapsed(long durationMilliseconds) {
        long timestamp = AppPreferences.getAppRatingDialogTimestamp();
        return System.currentTimeMillis() > timestamp + durationMilliseconds;
    }

    private void sendFeedbackMail(Activity activity) {
        // Builds a VIEW intent on a URI made from the address resource taken as is. The subject is
        // URI-encoded and joined with "&subject=", so spaces or special characters in the subject
        // cannot break the URI.
        Intent developerInterface = new Intent("android.intent.action.VIEW");
        developerInterface.setData(Uri.parse(MainApplication.getInstance().getString(R.string.app_rating_mailto_uri_address)
                + "&subject="
                + Uri.encode(MainApplication.getInstance().getString(R.string.app_rating_mailto_subject))));

        // Skipped while the activity is finishing, so nothing new is started from a screen that is
        // closing.
        if (!activity.isFinishing())
            activity.startActivity(developerInterface);
    }

    // This is the Dialog shown with a score lower than four.
    private void showNegativeDialog(FragmentActivity activity) {

        // The cancel button gets a null listener, so it only dismisses, while the contact button
        // routes through onContactClicked. The built dialog is then handed to ButtonStyler.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.app_rating_negative_title))
                .setMessage(activity.getString(R.string.app_rating_negative_description))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.app_rating_negative_button_contact),
                        ((dialog, which) -> onContactClicked(activity, dialog, which)))
                .setNegativeButton(activity.getString(R.string.app_rating_negative_button_cancel), null);

        Intrinsics.checkNotNullExpressionValue(dialogBuilder, "setNegativeButton(...)");

        // Create the actual dialog and style dialog buttons.
        androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");

        ButtonStyler.styleDialog(dialog);
    }

    // Function for the positive button inside the contact dialog.
    private static void onContactClicked(FragmentActivity activity, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        instance.sendFeedbackMail(activity);
    }

    // This is the Dialog shown with a score of four or more.
    private void showPositiveDialog(FragmentActivity activity) {

        // Mirrors showNegativeDialog with the same cancelable builder and styling, but its
        // positive button opens the store link through openGooglePlay.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.app_rating_positive_title))
                .setMessage(activity.getString(R.string.app_rating_positive_description))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.app_rating_positive_button_google),
                        ((dialog, which) -> openGooglePlay(activity, dialog, which)))
                .setNegativeButton(activity.getString(R.string.app_rating_positive_button_cancel), null);

        Intrinsics.checkNotNullExpressionValue(dialogBuilder, "setNegativeButton(...)");

        // Create the actual dialog and style dialog buttons.
        androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");

        ButtonStyler.styleDialog(dialog);
    }

    // Function for the positive button inside the Google Play dialog.
    private static void openGooglePlay(FragmentActivity activity, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(activity, "$activity");

        // The deeplink prefix resource is followed directly by the bundle id resource with no
        // separator added here, so any separator has to be part of the prefix resource.
        String url = activity.getString(R.string.google_play_deeplink_prefix) + activity.getString(R.string.google_play_bundle_id);
        Intent developerInterface = new Intent("android.intent.action.VIEW", Uri.parse(url));
        activity.startActivity(developerInterface);
    }

    /**
     * Builds and shows the library star-rating dialog. Night mode is read from the application
     * context, not the activity, and it selects every colour resource below.
     */
    private void showRatingForm(FragmentActivity activity) {

        MainApplication mainApplication = MainApplication.getInstance();
        Intrinsics.checkNotNullExpressionValue(mainApplication, "getInstance(...)");
        boolean isNightMode = NightModeUtils.isNightMode(mainApplication);

        AppRatingDialog.Builder builder = new AppRatingDialog.Builder();

        String submit = activity.getString(R.string.app_rating_button_submit);
        Intrinsics.checkNotNullExpressionValue(submit, "getString(...)");

        String later = activity.getString(R.string.app_rating_button_later);
        Intrinsics.checkNotNullExpressionValue(later, "getString(...)");

        String no = activity.getString(R.string.app_rating_button_no);
        Intrinsics.checkNotNullExpressionValue(no, "getString(...)");

        String title = activity.getString(R.string.app_rating_title);
        Intrinsics.checkNotNullExpressionValue(title, "getString(...)");

        String description = activity.getString(R.string.app_rating_description);
        Intrinsics.checkNotNullExpressionValue(description, "getString(...)");


        // The five note strings map to star counts one to five. Default rating 0 leaves no star
        // preselected and comments are off. Back and outside touch cannot cancel the dialog, so
        // the user has to choose submit, later or no.
        builder.setPositiveButtonText(submit)
                .setNeutralButtonText(later)
                .setNegativeButtonText(no)
                .setNoteDescriptions(CollectionsKt.listOf(new String[]{
                        activity.getString(R.string.app_rating_stars_1),
                        activity.getString(R.string.app_rating_stars_2),
                        activity.getString(R.string.app_rating_stars_3),
                        activity.getString(R.string.app_rating_stars_4),
                        activity.getString(R.string.app_rating_stars_5)}))
                .setDefaultRating(0)
                .setTitle(title)
                .setDescription(description)
                .setCommentInputEnabled(false)
                .setStarColor(isNightMode? R.color.night_app_rating_star_color: R.color.app_rating_star_color)
                .setNoteDescriptionTextColor(isNightMode? R.color.night_app_rating_dialog_text : R.color.app_rating_dialog_text)
                .setTitleTextColor(isNightMode? R.color.night_app_rating_dialog_text : R.color.app_rating_dialog_text)
                .setDescriptionTextColor(isNightMode? R.color.night_app_rating_dialog_text : R.color.app_rating_dialog_text)
                .setCommentTextColor(isNightMode? R.color.night_app_rating_dialog_text : R.color.app_rating_dialog_text)
                .setDialogBackgroundColor(isNightMode? R.color.night_app_rating_dialog_background : R.color.app_rating_dialog_background)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .create(activity)
                .show();
    }

    /**
     * Module to control when the rating prompt should be shown.
     *
     * @return
     *         Whether the rating prompt has been shown
     */
    public static boolean maybeShowRating(FragmentActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Both durations are in milliseconds: one week is 604,800,000 and ten days is 864,000,000.
        // Both fit in an int, and tenDays starts from a long literal anyway.
        long oneWeek = 60 * 60 * 24 * 7 * 1000;
        long tenDays = 60L * 60 * 24 * 10 * 1000;

        boolean ratingPromtShown = false;

        AppRatingStatus ratingStatus = AppPreferences.getAppRatingStatus();

        // This block is called only one time
        if (ratingStatus == AppRatingStatus.UNINITIALIZED) {
            AppPreferences.setAppRatingStatus(AppRatingStatus.SHOW_FIRST_TIME);
            AppPreferences.setAppRatingDialogTimestamp(System.currentTimeMillis());
        }

        // If the rating dialog should be shown first time we wait for a week.
        else if ((ratingStatus == AppRatingStatus.SHOW_FIRST_TIME) && instance.hasElapsed(oneWeek)) {
            instance.showRatingForm(activity);
            ratingPromtShown = true;

            // If the rating dialog should be shown later we wait for ten days.
        } else if ((ratingStatus == AppRatingStatus.SHOW_LATER) && instance.hasElapsed(tenDays)) {
            instance.showRatingForm(activity);
            ratingPromtShown = true;
        }

        // If ratingStatus == AppRatingStatus.SHOW_NEVER, do nothing.

        return ratingPromtShown;
    }
}
