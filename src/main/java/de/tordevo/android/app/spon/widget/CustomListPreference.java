package de.tordevo.android.app.spon.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import app.feed.PrefsBase;

/**
 * Custom ListPreference that sets the list entries again right before the dialog is built
 *
 */
public class CustomListPreference extends PrefsBase {
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        this(context, null);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        setEntries(getEntries());

        super.onPrepareDialogBuilder(builder);
    }
}
