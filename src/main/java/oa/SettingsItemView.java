package oa;

import android.content.Context;

import views.SettingsLinkView;

/**
 * A row of the developer settings that opens a dialog: the look of a settings link.
 */
public class SettingsItemView extends SettingsLinkView {

    public SettingsItemView(Context context) {
        super(context);
    }
}
