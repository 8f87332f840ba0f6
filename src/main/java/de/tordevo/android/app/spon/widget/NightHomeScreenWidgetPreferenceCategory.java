/*
 * Night-theme variant of the widget preference header that changes only the title colour resource
 * and leaves font and size to the parent's binding.
 */
package de.tordevo.android.app.spon.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import de.android.elffreunde.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Home screen widget preference header with night theme settings.
 *
 */
public final class NightHomeScreenWidgetPreferenceCategory extends HomeScreenWidgetPreferenceCategory {

    /**
     * Each constructor passes straight to the matching parent constructor, and the context null
     * check runs only afterwards.
     */
    public NightHomeScreenWidgetPreferenceCategory(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public NightHomeScreenWidgetPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public NightHomeScreenWidgetPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public NightHomeScreenWidgetPreferenceCategory(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * The parent's onBindView reads this value, so the colour resource is the only thing that
     * differs from the day header.
     */
    @Override
    @ColorInt
    protected int getTextColor() {
        return ContextCompat.getColor(getContext(), R.color.night_widget_config_text);
    }
}
