package oa;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.material.color.MaterialColors;

import de.android.elffreunde.R;
import de.tordevo.android.commonlib.layout.CustomFontTextView;

import app.util.ScreenUtils;

/**
 * The title above a group of settings rows: small, bold and in the least bright text colour.
 */
public class SettingsHeaderView extends CustomFontTextView {

    public SettingsHeaderView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        setTextColor(MaterialColors.getColor(this, R.attr.colorLeastBrightText));
        setAllCaps(true);
        setPadding(0, ScreenUtils.dpToPx(16f, context), 0, ScreenUtils.dpToPx(4f, context));
    }

    @Override
    protected String getFontPath() {
        return "fonts/11FGalano-Bold.otf";
    }
}
