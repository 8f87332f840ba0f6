/*
 * Material check box that sets the regular font asset as its typeface right after construction; it
 * offers only the constructor taking an attribute set, as used by layout inflation.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.FontUtils;

import com.google.android.material.checkbox.MaterialCheckBox;

public final class CustomFontCheckBox extends MaterialCheckBox {

    public CustomFontCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Typeface typeface = FontUtils.getTypeface(MainApplication.getInstance().getApplicationContext(),"fonts/11FGalano-Regular.otf");
        setTypeface(typeface);
    }

}
