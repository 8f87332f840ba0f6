/*
 * Text view that uses the same bold font asset as the bold text view, supplied through the base
 * class's font path hook.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.util.AttributeSet;

import de.tordevo.android.commonlib.layout.CustomFontTextView;

public final class CustomExtraBoldTextView extends CustomFontTextView {

    public CustomExtraBoldTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected String getFontPath() {
        return "fonts/11FGalano-Bold.otf";
    }
}
