/*
 * Builds the account-linking dialogs and routes their button clicks. showStep01Dialog has two
 * buttons: the one with the step01 positive text passes the redirect URL to openRedirectUrl, and
 * the other opens step02. Step02 either offers the same URL again or moves on to step03, which has
 * a single button and leads nowhere further. showFailedDialog can start a customer mail, and
 * showSuccessDialog only shows a message. Each dialog is created from a MaterialAlertDialogBuilder and passed to
 * ButtonStyler.styleDialog; the helper holds no state, and INSTANCE only routes the static click
 * handlers back to its methods.
 */
package app.premium;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import app.util.ButtonStyler;

import de.android.elffreunde.R;

import hosts.WebHost;

import transition.ShareTextPayload;

import kotlin.jvm.internal.Intrinsics;

public final class LinkAccountHelper {
    public static final LinkAccountHelper INSTANCE = new LinkAccountHelper();

    /**
     * Subject and body are appended with '&', so the mailto_uri_address resource must already
     * contain the start of a query. Each part is Uri.encode'd so spaces and line breaks survive,
     * and the body resource receives '...' as its format argument. If no app handles the VIEW
     * intent, startActivity throws ActivityNotFoundException.
     */
    private final void sendCustomerMail(final Activity activity) {
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri data = Uri.parse(activity.getString(R.string.mailto_uri_address) +
                "&subject=" + Uri.encode(activity
                .getString(R.string.premium_link_account_customer_mail_subject)) +
                "&body=" + Uri.encode(activity
                .getString(R.string.premium_link_account_customer_mail_body, "..."))
        );
        intent.setData(data);
        activity.startActivity(intent);
    }

    /**
     * Click handlers like this one receive the activity and redirect URL captured by the dialog
     * lambdas and ignore the dialog and button index; this one starts the customer mail.
     */
    private static final void onStep01FailedPositiveClick(final Activity activity, DialogInterface dialogInterface, final int i) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        INSTANCE.sendCustomerMail(activity);
    }

    private static final void onStep01PositiveClick(
            final Activity activity,
            final String redirectUrl,
            final DialogInterface dialogInterface,
            final int i) {

        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(redirectUrl, "$redirectUrl");
        INSTANCE.openRedirectUrl(activity, redirectUrl);
    }

    private static final void onStep01NegativeClick(
            final Activity activity,
            final String redirectUrl,
            final DialogInterface dialogInterface,
            final int i) {

        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(redirectUrl, "$redirectUrl");
        INSTANCE.showNegativeStep02Dialog(activity, redirectUrl);
    }

    private final void showNegativeStep02Dialog(final Activity activity, final String str) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        String string = activity.getString(R.string.premium_link_account_dialog_negative_step02_title);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");

        // Step messages are parsed as HTML with flags 0 (legacy mode), while the failed and
        // success dialogs use their strings as plain text.
        Spanned spanned = HtmlCompat.fromHtml(activity.getString(R.string.premium_link_account_dialog_negative_step02_message), 0);

        Intrinsics.checkNotNullExpressionValue(spanned, "fromHtml(...)");

        // The redirect URL is passed on unchanged, so accepting at step02 has the same effect as
        // accepting at step01.
        builder.setTitle(string)
                .setMessage(spanned).setCancelable(false)
                .setPositiveButton(R.string.premium_link_account_dialog_negative_step02_positive_button_text,
                        (dialogInterface, i) -> LinkAccountHelper.onStep02PositiveClick(activity, str, dialogInterface, i))
                .setNegativeButton(R.string.premium_link_account_dialog_negative_step02_negative_button_text,
                        (dialogInterface, i) -> LinkAccountHelper.onStep02NegativeClick(activity, dialogInterface, i));

        AlertDialog create = builder.create();
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        ButtonStyler.styleDialog(create);
    }

    private static final void onStep02PositiveClick(final Activity activity, final String redirectUrl, final DialogInterface dialogInterface, final int i) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(redirectUrl, "$redirectUrl");
        INSTANCE.openRedirectUrl(activity, redirectUrl);
    }

    private static final void onStep02NegativeClick(Activity activity, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        INSTANCE.showNegativeStep03Dialog(activity);
    }

    private final void showNegativeStep03Dialog(Activity activity) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        String string = activity.getString(R.string.premium_link_account_dialog_negative_step03_title);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");

        Spanned spanned = HtmlCompat.fromHtml(activity.getString(R.string.premium_link_account_dialog_negative_step03_message), 0);
        Intrinsics.checkNotNullExpressionValue(spanned, "fromHtml(...)");

        // Step03 has one button with a null listener, so it ends the negative path with no further
        // action.
        builder.setTitle(string).setMessage(spanned).setCancelable(false)
                .setPositiveButton(R.string.premium_link_account_dialog_negative_step03_positive_button_text, null);

        AlertDialog create = builder.create();
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        ButtonStyler.styleDialog(create);
    }

    /**
     * The activity must implement WebHost, or the cast throws ClassCastException; its web view
     * loads the URL (the login page of account linking).
     */
    private final void openRedirectUrl(final Activity activity, final String str) {
        ((WebHost) activity).loadRedirectUrl(new ShareTextPayload(str));
    }

    /**
     * Only the button with the failed step01 positive text acts, by sending the customer mail; the
     * negative button has a null listener.
     */
    public final void showFailedDialog(final Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.premium_link_account_failed_dialog_step01_title))
                .setMessage(activity.getString(R.string.premium_link_account_failed_dialog_step01_message))
                .setCancelable(false)
                .setPositiveButton(R.string.premium_link_account_failed_dialog_step01_positive_button_text,
                        (dialogInterface, i) -> LinkAccountHelper.onStep01FailedPositiveClick(activity, dialogInterface, i))
                .setNegativeButton(R.string.premium_link_account_failed_dialog_step01_negative_button_text, null);

        AlertDialog create = builder.create();
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        ButtonStyler.styleDialog(create);
    }

    /**
     * A single button with a null listener, so the dialog only informs.
     */
    public final void showSuccessDialog(final Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.premium_link_account_success_dialog_title))
                .setMessage(activity.getString(R.string.premium_link_account_success_dialog_message))
                .setCancelable(false)
                .setPositiveButton(R.string.premium_link_account_success_dialog_positive_button_text, null);
        AlertDialog create = builder.create();

        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        ButtonStyler.styleDialog(create);
    }

    /**
     * Both button lambdas capture redirectUrl, and it flows on through step02 unchanged.
     */
    public final void showStep01Dialog(final Activity activity, final String str) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(str, "redirectUrl");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        String string = activity.getString(R.string.premium_link_account_dialog_step01_title);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");

        Spanned spanned = HtmlCompat.fromHtml(activity.getString(R.string.premium_link_account_dialog_step01_message), 0);
        Intrinsics.checkNotNullExpressionValue(spanned, "fromHtml(...)");

        builder.setTitle(string).setMessage(spanned).setCancelable(false)
                .setPositiveButton(R.string.premium_link_account_dialog_step01_positive_button_text,
                        (dialogInterface, i) -> LinkAccountHelper.onStep01PositiveClick(activity, str, dialogInterface, i))
                .setNegativeButton(R.string.premium_link_account_dialog_step01_negative_button_text,
                        (dialogInterface, i) -> LinkAccountHelper.onStep01NegativeClick(
                                activity, str, dialogInterface, i));

        AlertDialog create = builder.create();
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        ButtonStyler.styleDialog(create);
    }

    private LinkAccountHelper() {
    }
}
