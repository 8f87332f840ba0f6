package widget;

import android.content.Context;

import views.SettingsLinkView;

/**
 * The link rows that the settings base screen adds itself (developer settings, Google Play
 * subscriptions): the look of the other settings links.
 */
public class CustomDeveloperLinkView extends SettingsLinkView {

    public CustomDeveloperLinkView(Context context) {
        super(context);
    }
}
