/*
 * Bottom navigation bar that drops inset padding and, on every layout pass, walks its item views
 * to set each icon's bottom padding and the regular font on each item's labels. The walk relies on
 * a fixed child structure: the menu view as first child, and each item holding its icon first and
 * a label container second with two text views. Each item is handled inside its own try block, so
 * a mismatch only logs and skips that item.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.FontUtils;

/**
 * BottomNavigationView with a custom typeface for its item labels.
 */
public class CustomFontBottomNavigationView extends BottomNavigationView
{
    private static final String LOG_TAG = "CustomFontBottomNavigationView";

    public CustomFontBottomNavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Runs after super so that any insets listener installed by the superclass constructor is
        // replaced.
        disableWindowInsets();
    }

    /**
     * Removes the window insets listener so that no inset padding is applied to the view.
     */
    private void disableWindowInsets()
    {
        setOnApplyWindowInsetsListener(null);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Set custom font for navigation item text
        ViewGroup baseBottomNavigationMenuView = (ViewGroup) this.getChildAt(0);
        // Repeats on every layout pass; setting the same padding and typeface again leaves the
        // items unchanged.
        for (int i = 0; i < baseBottomNavigationMenuView.getChildCount(); i++)
        {
            try
            {
                ViewGroup singleBottomNavigationMenuItemView = (ViewGroup) baseBottomNavigationMenuView.getChildAt(i);

                // Adjust padding
                View iconView = singleBottomNavigationMenuItemView.getChildAt(0);
                // The dimension is in pixels and is rounded to the nearest whole pixel, so 5.6
                // becomes 6.
                int paddingBottom = Math.round(getResources().getDimension(R.dimen.bottom_navigation_icon_bottom_padding));
                iconView.setPadding(iconView.getPaddingLeft(), iconView.getPaddingTop(), iconView.getPaddingRight(), paddingBottom);

                View view = singleBottomNavigationMenuItemView.getChildAt(1);
                ViewGroup viewlGroup = (ViewGroup) view;
                // Both label text views, child 0 and child 1, get the same regular font.
                TextView textView = (TextView) viewlGroup.getChildAt(0);
                Typeface boldFont = FontUtils.getTypeface(
                        MainApplication.getInstance().getApplicationContext(),
                        "fonts/11FGalano-Regular.otf");
                textView.setTypeface(boldFont);
                textView = (TextView) viewlGroup.getChildAt(1);
                boldFont = FontUtils.getTypeface(
                        MainApplication.getInstance().getApplicationContext(),
                        "fonts/11FGalano-Regular.otf");
                textView.setTypeface(boldFont);
            }
            catch (Exception e)
            {
                Log.d(LOG_TAG, "exception setting font type for BottomNavigationView: " + e.getMessage());
            }
        }
    }
}
