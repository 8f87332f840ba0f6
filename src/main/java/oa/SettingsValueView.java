package oa;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.material.color.MaterialColors;

import de.android.elffreunde.R;
import de.tordevo.android.commonlib.layout.CustomFontTextView;

import app.util.ScreenUtils;

/**
 * A row that shows a value (a token, an id) in full; the developer settings copy it on a tap.
 */
public class SettingsValueView extends CustomFontTextView {

    public SettingsValueView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        setTextColor(MaterialColors.getColor(this, R.attr.colorDarkOnNeutralText));
        final int padding = ScreenUtils.dpToPx(8f, context);
        setPadding(0, padding, 0, padding);
    }

    @Override
    protected String getFontPath() {
        return "fonts/11FGalano-Regular.otf";
    }
}
