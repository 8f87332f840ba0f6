package de.tordevo.android.commonlib.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util2.FontUtils;

/**
 * TextView in a typeface from the app's assets; the subclass names the font file. The layout editor
 * (edit mode) keeps the default typeface.
 */
public abstract class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public CustomFontTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFont(context);
    }

    protected abstract String getFontPath();

    private void applyFont(Context context) {
        if (isInEditMode()) {
            return;
        }
        setTypeface(FontUtils.getTypeface(context, getFontPath()));
    }
}
