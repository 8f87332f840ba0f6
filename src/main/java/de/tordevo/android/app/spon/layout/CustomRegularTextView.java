/*
 * Text view using the regular font asset through the base class's font path hook; it also offers a
 * context-only constructor for creating it in code.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.util.AttributeSet;

import de.tordevo.android.commonlib.layout.CustomFontTextView;

public final class CustomRegularTextView extends CustomFontTextView {

    public CustomRegularTextView(Context context) {
        super(context);
    }

    public CustomRegularTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected String getFontPath() {
        return "fonts/11FGalano-Regular.otf";
    }

}
