/*
 * Restyles a list preference for the night theme. Entries are wrapped in RegularFontSpan, and the
 * dialog title in a BoldFontSpan with an HTML font colour. The row title and summary get a regular
 * bundled font and colour state lists, and the opened dialog gets a background and styled buttons.
 * onBindView writes the wrapped title back through setDialogTitle, which is why getDialogTitle
 * checks for an existing wrapper.
 */
package de.tordevo.android.app.spon.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import app.util.ButtonStyler;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.layout.BoldFontSpan;
import de.tordevo.android.app.spon.layout.RegularFontSpan;

import androidx.appcompat.content.res.AppCompatResources;

import app.util2.FontUtils;

/**
 * Custom ListPreference for the night theme with custom fonts for the title, summary, dialog title
 * and list entries
 *
 */
public class NightCustomFontListPreference extends ListPreference {
    public NightCustomFontListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightCustomFontListPreference(Context context) {
        super(context);
    }

    /**
     * These ids are loaded with AppCompatResources.getColorStateList in onBindView, so they must
     * point to colour state lists, which give state-dependent text colours.
     */
    @DrawableRes
    private int getSummaryColorRes() {
        return R.drawable.night_widget_config_state_description_color;
    }

    @DrawableRes
    private int getTitleColorRes() { return R.drawable.night_widget_config_state_text_color; }

    @ColorRes
    private int getBackgroundColorRes() { return R.color.night_widget_config_background; }

    /**
     * The value is spliced raw into the font tag's color attribute, so the resource must hold a
     * colour that HTML parsing accepts.
     */
    private String getConfigTextString() {
        return getContext().getResources().getString(R.string.night_widget_config_text);
    }

    @Override
    public CharSequence getDialogTitle() {
        CharSequence title = super.getDialogTitle();

        // An already wrapped title is returned unchanged; otherwise each bind would wrap the
        // stored title again through setDialogTitle.
        if (title instanceof BoldFontSpan) {
            return title;
        }

        return new BoldFontSpan(Html.fromHtml("<font color=" + getConfigTextString() + ">" + title + "</font>"));
    }

    @Override
    public CharSequence[] getEntries() {
        CharSequence[] converter = super.getEntries();
        // Fills a new array instead of changing the one from super. Wrapped entries are kept and
        // the others are wrapped, so repeated calls never stack spans; for example, ["A",
        // span("B")] becomes [span("A"), span("B")].
        CharSequence[] convertedString = new CharSequence[converter.length];

        for (int i = 0; i < converter.length; i++) {
            CharSequence charSeq = converter[i];
            if (charSeq instanceof RegularFontSpan) {
                convertedString[i] = charSeq;
            } else {
                convertedString[i] = new RegularFontSpan(converter[i]);
            }
        }
        return convertedString;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if(titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            Typeface customFont = FontUtils.getTypeface(MainApplication.getInstance().getApplicationContext(), "fonts/11FGalano-Regular.otf");
            titleView.setTypeface(customFont);
            titleView.setTextColor(AppCompatResources.getColorStateList(getContext(), getTitleColorRes()));
        }

        // Stores the wrapped title so that later reads return it as is.
        setDialogTitle(getDialogTitle());

        final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if(summaryView != null) {
            Typeface customFont = FontUtils.getTypeface(MainApplication.getInstance().getApplicationContext(), "fonts/11FGalano-Regular.otf");
            summaryView.setTypeface(customFont);
            summaryView.setTextColor(AppCompatResources.getColorStateList(getContext(), getSummaryColorRes()));
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // Super builds and shows the dialog first, so getDialog returns it and its window and
        // buttons already exist to be styled.
        super.showDialog(state);
        Dialog dialog = getDialog();
        // Only AlertDialog instances are restyled; any other dialog is left as super created it.
        if (dialog instanceof AlertDialog) {

            AlertDialog alertDialog = (AlertDialog)dialog;
            Window window = alertDialog.getWindow();

            // Set background for dialog
            window.setBackgroundDrawableResource(getBackgroundColorRes());

            // Style the positive, negative and neutral dialog buttons
            Button okButton = alertDialog.getButton(-1);
            // The ids -1, -2 and -3 are DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
            // BUTTON_NEUTRAL, and each button gets the same ButtonStyler flags.
            ButtonStyler.styleButton(okButton, true, true, true);

            Button cancelButton = alertDialog.getButton(-2);
            ButtonStyler.styleButton(cancelButton, true, true, true);

            Button neutralButton = alertDialog.getButton(-3);
            ButtonStyler.styleButton(neutralButton, true, true, true);
        }
    }
}
