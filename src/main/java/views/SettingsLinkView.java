package views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import com.google.android.material.color.MaterialColors;

import de.android.elffreunde.R;
import de.tordevo.android.commonlib.layout.CustomFontTextView;

import app.util.ScreenUtils;

/**
 * A row of a native settings screen that leads somewhere else: its text, and an arrow at the end.
 * The screen sets the text and the click listener.
 */
public class SettingsLinkView extends CustomFontTextView {

    public SettingsLinkView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        setTextColor(MaterialColors.getColor(this, R.attr.colorDarkOnNeutralText));
        setGravity(Gravity.CENTER_VERTICAL);
        setMinHeight(ScreenUtils.dpToPx(48f, context));
        final int padding = ScreenUtils.dpToPx(12f, context);
        setPadding(0, padding, 0, padding);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.settings_link_arrow, 0);
        setCompoundDrawablePadding(padding);
    }

    @Override
    protected String getFontPath() {
        return "fonts/11FGalano-Regular.otf";
    }
}
