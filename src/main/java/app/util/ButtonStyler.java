package app.util;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.color.MaterialColors;

/**
 * Shows a dialog and gives its buttons the theme's primary colour. The callers only create their
 * dialogs: styleDialog shows them.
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
            if (button != null) {
                button.setTextColor(MaterialColors.getColor(button, androidx.appcompat.R.attr.colorPrimary));
            }
        }
    }
}
