/*
 * Styles the title of a preference category header on the widget configuration screen. After the
 * standard binding, it sets an 18 dip size, a bold bundled font and the colour returned by
 * getTextColor.
 */
package de.tordevo.android.app.spon.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.FontUtils;

/**
 * Header of a home screen widget preference
 *
 */
public class HomeScreenWidgetPreferenceCategory extends PreferenceCategory {
    public HomeScreenWidgetPreferenceCategory(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public HomeScreenWidgetPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HomeScreenWidgetPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeScreenWidgetPreferenceCategory(Context context) {
        super(context);
    }

    /**
     * Hook for the title colour. Subclasses override it to swap the colour resource and keep the
     * rest of onBindView.
     */
    @ColorInt
    protected int getTextColor() {
        return ContextCompat.getColor(getContext(), R.color.widget_config_text);
    }

    @Override
    protected void onBindView(View view) {
        // Super runs first so the standard title text is in place before it is restyled.
        super.onBindView(view);

        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        // If the bound layout has no view with the standard title id, styling is skipped instead
        // of failing.
        if(titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            Typeface typeface = FontUtils.getTypeface(MainApplication.getInstance().getApplicationContext(), "fonts/11FGalano-Bold.otf");
            titleView.setTypeface(typeface);
            titleView.setTextColor(getTextColor());
        }
    }
}
