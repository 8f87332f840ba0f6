/*
 * Builds a single-choice dark mode dialog with on, off and system options. Choosing an option
 * applies the matching AppCompat night mode, stores the choice in preferences and dismisses the
 * dialog. Home-screen widgets are refreshed only when the stored choice actually changed. A
 * feature flag decides whether the third option follows battery saver or the system setting.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;

import app.feed.WidgetHelper;
import app.preferences.AppPreferences;

import app.util2.FeatureFlags;

public final class DarkModeDialog {
    public static final DarkModeDialog instance = new DarkModeDialog();

    private DarkModeDialog() {
        // no-op
    }

    public final void showDarkModeDialog(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // The third option's label and its night mode both depend on the same flag, so the label
        // always matches the mode that is applied.
        String systemOptionText = context.getString(
                FeatureFlags.useBatterySaverForDarkMode()
                        ? R.string.dark_mode_settings_dialog_battery
                        : R.string.dark_mode_settings_dialog_system
        );
        Intrinsics.checkNotNullExpressionValue(systemOptionText, "getString(...)");
        String hintText = context.getString(R.string.dark_mode_settings_dialog_title);
        String currentSetting = AppPreferences.getDarkModeCurrentSetting();
        // Any stored value other than on or off, including null, preselects index 2, the system
        // option.
        int selectedIndex;
        if (Intrinsics.areEqual(currentSetting, "dark_mode_on")) {
            selectedIndex = 0;
        } else if (Intrinsics.areEqual(currentSetting, "dark_mode_off")) {
            selectedIndex = 1;
        } else {
            selectedIndex = 2;
        }
        // preferencesOptions and displayOptions are parallel arrays: the index the dialog reports
        // as "which" picks the label shown and the value stored.
        String[] preferencesOptions = {"dark_mode_on", "dark_mode_off", "dark_mode_system"};
        String[] displayOptions = {
                context.getString(R.string.dark_mode_settings_dialog_on),
                context.getString(R.string.dark_mode_settings_dialog_off),
                systemOptionText
        };
        builder.setTitle(hintText)
                .setSingleChoiceItems((CharSequence[]) displayOptions, selectedIndex, (dialog, which) ->
                        onDarkModeOptionSelected(preferencesOptions, context, dialog, which))
                .setNegativeButton(R.string.dark_mode_settings_dialog_button_cancel, DarkModeDialog::onDialogCancel);
        AlertDialog alertDialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(alertDialog, "create(...)");
        ButtonStyler.styleDialog(alertDialog);
    }

    private final void refreshWidgets(Context context) {
        if (WidgetHelper.hasSmallWidgets(context)) {
            SmallWidgetProvider.resetWidgets(context);
        }
        if (WidgetHelper.hasLargeWidgets(context)) {
            LargeWidgetProvider.immediatelyReloadWidgets(context);
        }
    }

    private static final void onDarkModeOptionSelected(String[] preferencesOptions, Context context, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(preferencesOptions, "$preferencesOptions");
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(dialogInterface, "dialogInterface");
        switch (preferencesOptions[which]) {
            case "dark_mode_on":
                // 2 is MODE_NIGHT_YES and 1 is MODE_NIGHT_NO; for the system option, 3 is
                // MODE_NIGHT_AUTO_BATTERY and -1 is MODE_NIGHT_FOLLOW_SYSTEM.
                AppCompatDelegate.setDefaultNightMode(2);
                break;
            case "dark_mode_off":
                AppCompatDelegate.setDefaultNightMode(1);
                break;
            case "dark_mode_system":
                if (FeatureFlags.useBatterySaverForDarkMode()) {
                    AppCompatDelegate.setDefaultNightMode(3);
                } else {
                    AppCompatDelegate.setDefaultNightMode(-1);
                }
                break;
        }
        // The old value is read before the new one is written, so the comparison below can tell
        // whether widgets need redrawing with the new theme.
        String previousDarkModeType = AppPreferences.getDarkModeCurrentSetting();
        AppPreferences.setDarkModeCurrentSetting(preferencesOptions[which]);
        if (!Intrinsics.areEqual(previousDarkModeType, preferencesOptions[which])) {
            DarkModeDialog.instance.refreshWidgets(context);
        }
        dialogInterface.dismiss();
    }

    /**
     * The negative button closes the dialog by itself, so nothing else is needed here and the
     * stored setting stays unchanged.
     */
    private static final void onDialogCancel(DialogInterface dialog, int which) {
        // no-op
    }
}
