package app.util;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.color.MaterialColors;

import app.util2.FontUtils;

/**
 * Shows a dialog and gives its buttons the app's bold font and the theme's primary colour. The callers
 * only create their dialogs: styleDialog shows them. style and styleButton style single buttons of
 * dialogs that are already shown.
 */
public final class ButtonStyler {

    private ButtonStyler() {
        // no-op
    }

    public static void styleDialog(AlertDialog dialog) {
        dialog.show();
        int[] whichButtons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : whichButtons) {
            Button button = dialog.getButton(which);
            style(button, true, true);
        }
    }

    /** customFont: the bold font of the assets; primaryColor: the theme's primary colour as text colour. */
    public static void style(Button button, boolean customFont, boolean primaryColor) {
        if (button == null) {
            return;
        }
        if (customFont) {
            button.setTypeface(FontUtils.getTypeface(button.getContext(), "fonts/11FGalano-Bold.otf"));
        }
        if (primaryColor) {
            button.setTextColor(MaterialColors.getColor(button, androidx.appcompat.R.attr.colorPrimary));
        }
    }

    /** As style, and keepCase: the text as written instead of all capitals. */
    public static void styleButton(Button button, boolean customFont, boolean primaryColor, boolean keepCase) {
        style(button, customFont, primaryColor);
        if (button != null && keepCase) {
            button.setAllCaps(false);
        }
    }
}
