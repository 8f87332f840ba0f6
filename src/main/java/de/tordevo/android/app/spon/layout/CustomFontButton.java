/*
 * Button that sets the bold font asset as its typeface once in each constructor, loading it
 * through the font helper with the application context.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.FontUtils;

/**
 * Button with a custom bold typeface.
 */
public class CustomFontButton extends AppCompatButton {

    public CustomFontButton(Context context) {
        super(context);
        applyBoldTypeface();
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBoldTypeface();
    }

    /**
     * A typeface set later by a style or a caller replaces this one, since it is applied only
     * during construction.
     */
    private void applyBoldTypeface() {
        Typeface boldFont = FontUtils.getTypeface(MainApplication.getInstance().getApplicationContext(),"fonts/11FGalano-Bold.otf");
        setTypeface(boldFont);
    }
}
