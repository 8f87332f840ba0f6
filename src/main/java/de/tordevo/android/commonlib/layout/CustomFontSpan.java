package de.tordevo.android.commonlib.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import app.util2.FontUtils;

/**
 * A text (usable wherever a CharSequence is: toasts, dialog titles, list entries) set in a typeface
 * from the app's assets over its whole length; the subclass names the font file.
 */
public abstract class CustomFontSpan extends SpannableString {

    public CustomFontSpan(CharSequence source, Context context) {
        super(source);
        Typeface typeface = FontUtils.getTypeface(context, getFontAssetPath());
        setSpan(new TypefaceSpan(typeface), 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    protected abstract String getFontAssetPath();

    // android.text.style.TypefaceSpan(Typeface) needs API 28; the app starts at API 23
    private static final class TypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            textPaint.setTypeface(typeface);
        }
    }
}
