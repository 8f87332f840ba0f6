/*
 * Shows the Google Play Services problem dialog and, for the update case, sends the user to the
 * Play Services store page. showErrorDialog picks update or error texts from the error code and
 * builds the dialog. It can add an opt-out checkbox that writes a preference and, for updates, an
 * ignore button. Choosing the positive button in the update case cancels the dialog and calls
 * openPlayStore, which prefers the com.android.vending app and otherwise falls back to a generic
 * view intent.
 */
package app.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import de.android.elffreunde.R;

import java.util.List;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;

import app.util.ButtonStyler;

import app.util2.FeatureFlags;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlayServicesErrorDialog {

    public static final PlayServicesErrorDialog instance = new PlayServicesErrorDialog();

    private PlayServicesErrorDialog() {
    }

    /**
     * Opens the store page for the bundle id held in a string resource: it first resolves the
     * market intent and pins it to the Play Store app, and only if none matches does it fall back
     * to a deeplink URL.
     */
    private final void openPlayStore(Context context) {
        String bundleId = context.getString(R.string.google_play_services_bundle_id);

        Intent playStoreIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + bundleId));

        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<ResolveInfo> list;

        // On newer API levels the ResolveInfoFlags overload is used; if that query throws, the
        // method continues with an empty list so the deeplink fallback below still runs.
        if (FeatureFlags.isApi33OrLater()) {
            try {
                PackageManager.ResolveInfoFlags resolveInfoFlags = PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
                list = context.getPackageManager().queryIntentActivities(playStoreIntent, resolveInfoFlags);
                Intrinsics.checkNotNull(list);
            } catch (UnsupportedOperationException e) {
                Log.e("PlayServicesErrorDialog", "Exception when trying to retrieve installed market-scheme apps; continuing with empty list");
                list = CollectionsKt.emptyList();
            }
        } else {
            list = context.getPackageManager().queryIntentActivities(playStoreIntent, 0);
            Intrinsics.checkNotNull(list);
        }

        // Only the first resolved activity whose package is com.android.vending is used; setting
        // an explicit component keeps another market-scheme app from taking the intent.
        for (ResolveInfo resolveInfo : list) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;

            if (Intrinsics.areEqual(applicationInfo.packageName, "com.android.vending")) {
                playStoreIntent.setComponent(new ComponentName(applicationInfo.packageName, resolveInfo.activityInfo.name));

                context.startActivity(playStoreIntent);

                return;
            }
        }
        // Reached when no Play Store activity matched. This second intent gets none of the flags
        // set above and is built from the deeplink-prefix string plus the same bundle id.
        String playStoreUrl = context.getString(R.string.google_play_deeplink_prefix) + context.getString(R.string.google_play_services_bundle_id);

        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(playStoreUrl)));
    }

    /**
     * Returns without doing anything if the activity is null or finishing. onClickListener serves
     * as the ignore button's listener (and OK's in the error case) and may be null.
     */
    public static final void showErrorDialog(Activity activity, int errorCode, DialogInterface.OnClickListener onClickListener, boolean isDialogOptOutVisible) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only codes 1 and 2 count as an update. For example, code 2 gives the update title,
        // message, button and an ignore button, while code 9 gives the error texts, the OK button
        // and no ignore button.
        boolean isUpdate = errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;

        String title = activity.getString(isUpdate ? R.string.push_play_service_alert_title_update : R.string.push_play_service_alert_title_error);
        Intrinsics.checkNotNullExpressionValue(title, "getString(...)");

        String message = activity.getString(isUpdate ? R.string.push_play_service_alert_update : R.string.push_play_service_alert_error);
        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");

        int buttonTextRes = isUpdate ? R.string.push_play_service_alert_button_update : R.string.push_play_service_alert_button_ok;

        // In the error case OK also hands the click to the caller's listener (the push settings
        // screens close themselves), else the not cancelable dialog leaves the caller's screen empty.
        DialogInterface.OnClickListener onPositiveButtonClickListener = (dialog, which) -> {
            PlayServicesErrorDialog.onPositiveClick(isUpdate, activity, dialog, which);
            if (!isUpdate && onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        };

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(buttonTextRes, onPositiveButtonClickListener);

        Intrinsics.checkNotNullExpressionValue(builder, "setPositiveButton(...)");

        // The checkbox is inflated from its own layout and given its label here, and only when the
        // caller asks for the opt-out.
        if (isDialogOptOutVisible) {
            View customAlertCheckboxLayout = View.inflate(activity, R.layout.alert_checkbox, null);

            CheckBox checkBox = (CheckBox) customAlertCheckboxLayout.findViewById(R.id.custom_alert_checkbox);
            checkBox.setOnClickListener(clickedView -> onOptOutClick(checkBox, clickedView));
            checkBox.setText(activity.getString(R.string.google_play_error_dialog_opt_out_description));
            builder.setView(customAlertCheckboxLayout);
        }
        // The ignore button exists only for updates and hands clicks straight to the caller's
        // listener.
        if (isUpdate) {
            builder.setNegativeButton(R.string.push_play_service_alert_button_ignore, onClickListener);
        }

        AlertDialog alertDialog = builder.create();

        Intrinsics.checkNotNullExpressionValue(alertDialog, "create(...)");
        ButtonStyler.styleDialog(alertDialog);
    }

    public final void showErrorDialogWithoutListener(Activity activity, int errorCode, boolean isDialogOptOutVisible) {
        showErrorDialog(activity, errorCode, null, isDialogOptOutVisible);
    }

    /**
     * Handles the positive button. In the error case the click does nothing here; in the update
     * case the dialog is cancelled before the store is opened.
     */
    private static final void onPositiveClick(boolean isUpdate, Activity activity, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");

        if (isUpdate) {
            dialogInterface.cancel();

            instance.openPlayStore(activity);
        }
    }

    /**
     * Stores the inverse of the box's state on every click, so ticking it disables the Play
     * Services update check and unticking it enables the check again.
     */
    private static final void onOptOutClick(CheckBox checkBox, View view) {
        AppPreferences.setPlayServicesUpdateCheckEnabled(!checkBox.isChecked());
    }
}
