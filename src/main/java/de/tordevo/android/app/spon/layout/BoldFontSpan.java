/*
 * Text span that renders its characters in the bold font asset, built with the application-wide
 * context rather than a caller's context.
 */
package de.tordevo.android.app.spon.layout;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.commonlib.layout.CustomFontSpan;

public class BoldFontSpan extends CustomFontSpan {

    public BoldFontSpan(CharSequence charSequence) {
        super(charSequence, MainApplication.getInstance().getApplicationContext());
    }

    @Override
    protected String getFontAssetPath() {
        return "fonts/11FGalano-Bold.otf";
    }
}
