/*
 * Restyles a ListPreference row and its selection dialog. getDialogTitle and getEntries wrap plain
 * text in an HTML font tag whose color comes from a string resource. They return the result inside
 * BoldFontSpan or RegularFontSpan objects and pass through text that already has that type.
 * onBindView sets the row's title and summary font, size and color state lists and stores the
 * styled title back. showDialog recolors the open dialog's background and buttons.
 */
package app.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.util.ButtonStyler;
import app.util2.FontUtils;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.layout.BoldFontSpan;
import de.tordevo.android.app.spon.layout.RegularFontSpan;

/**
 * Base class for feed configuration preference dialogs.
 */
public abstract class PrefsBase extends ListPreference {
    public PrefsBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getBackgroundColorRes() {
        return R.color.widget_config_background;
    }

    private int getDescriptionDrawableRes() {
        return R.drawable.widget_config_state_description_color;
    }

    private int getTextDrawableRes() {
        return R.drawable.widget_config_state_text_color;
    }

    /**
     * The resource value is placed unquoted into the font tag's color attribute, so it must be a
     * color form that Html.fromHtml accepts.
     */
    private String getFontColorString() {
        return getContext().getResources().getString(R.string.widget_config_text);
    }

    public CharSequence getDialogTitle() {
        CharSequence title = super.getDialogTitle();
        // A title that is already wrapped is returned as is, which keeps repeated calls from
        // nesting the markup.
        if (title instanceof BoldFontSpan) {
            return title;
        } else {
            Spanned spanned = Html.fromHtml("<font color=" + this.getFontColorString() + ">" + title + "</font>");
            return new BoldFontSpan(spanned);
        }
    }

    public CharSequence[] getEntries() {
        CharSequence[] array = super.getEntries();
        // Builds a new array on each call; the entries held by the superclass are not replaced.
        CharSequence[] result = new CharSequence[array.length];

        for (int i = 0; i < array.length; ++i) {
            CharSequence item = array[i];
            if (item instanceof RegularFontSpan) {
                result[i] = item;
            } else {
                Spanned spanned = Html.fromHtml("<font color=" + this.getFontColorString() + ">" + array[i] + "</font>");
                result[i] = new RegularFontSpan(spanned);
            }
        }

        return result;
    }

    protected void onBindView(View view) {
        super.onBindView(view);
        TextView txtTitle = (TextView) view.findViewById(android.R.id.title);
        if (txtTitle != null) {
            // Fixed at 18 density-independent pixels regardless of the theme's default.
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
            txtTitle.setTypeface(FontUtils.loadTypeface(MainApplication.getInstance().getApplicationContext(), "fonts/11FGalano-Regular.otf"));
            txtTitle.setTextColor(AppCompatResources.getColorStateList(this.getContext(), this.getTextDrawableRes()));
        }

        CharSequence calcText = this.getDialogTitle();
        // Storing the styled title makes later getDialogTitle calls take the pass-through branch.
        this.setDialogTitle(calcText);
        TextView txtSummary = (TextView) view.findViewById(android.R.id.summary);
        if (txtSummary != null) {
            txtSummary.setTypeface(FontUtils.loadTypeface(MainApplication.getInstance().getApplicationContext(), "fonts/11FGalano-Regular.otf"));
            txtSummary.setTextColor(AppCompatResources.getColorStateList(this.getContext(), this.getDescriptionDrawableRes()));
        }
    }

    protected void showDialog(Bundle state) {
        // The superclass must create and show the dialog first, since getDialog returns it only
        // after that.
        super.showDialog(state);
        Dialog dialog = this.getDialog();
        // Skipped when the dialog is not an AlertDialog, which leaves the default styling.
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            Window dialogWindow = alertDialog.getWindow();
            dialogWindow.setBackgroundDrawableResource(this.getBackgroundColorRes());
            // -1, -2 and -3 are the positive, negative and neutral button ids of DialogInterface;
            // all three are passed to ButtonStyler with the same two flags.
            Button buttonOK = alertDialog.getButton(-1);
            ButtonStyler.style(buttonOK, true, true);
            Button buttonNegative = alertDialog.getButton(-2);
            ButtonStyler.style(buttonNegative, true, true);
            Button buttonNeutral = alertDialog.getButton(-3);
            ButtonStyler.style(buttonNeutral, true, true);
        }
    }
}
