/*
 * Text span that renders its characters in the regular font asset, built with the application-wide
 * context; it matches the bold span apart from the path.
 */
package de.tordevo.android.app.spon.layout;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.commonlib.layout.CustomFontSpan;

public class RegularFontSpan extends CustomFontSpan {

    public RegularFontSpan(CharSequence charSequence) {
        super(charSequence, MainApplication.getInstance().getApplicationContext());
    }

    @Override
    protected String getFontAssetPath() {
        return "fonts/11FGalano-Regular.otf";
    }
}
