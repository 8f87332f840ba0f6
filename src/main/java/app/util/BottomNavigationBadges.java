/*
 * Shows and hides badges on bottom navigation items, placing them with dimension resources and
 * colouring them from the theme's brand primary colour.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import android.content.res.Resources;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.color.MaterialColors;

import de.android.elffreunde.R;

public final class BottomNavigationBadges {
    public static final BottomNavigationBadges instance = new BottomNavigationBadges();

    private BottomNavigationBadges() {
        // no-op
    }

    public static final void showBadge(BottomNavigationView bottomNavigationView, int itemId, Resources resources) {
        Intrinsics.checkNotNullParameter(bottomNavigationView, "bottomNavigationView");
        Intrinsics.checkNotNullParameter(resources, "resources");
        // getOrCreateBadge returns the badge already attached to the item if there is one, so
        // repeated calls restyle one badge rather than stacking new ones.
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(itemId);
        Intrinsics.checkNotNullExpressionValue(badge, "getOrCreateBadge(...)");
        // getDimension returns pixels as a float, and the cast truncates the value, so 12.7
        // becomes 12.
        badge.setHorizontalOffset((int) resources.getDimension(R.dimen.bottom_navigation_badge_horizontal_offset));
        badge.setVerticalOffset((int) resources.getDimension(R.dimen.bottom_navigation_badge_vertical_offset));
        badge.setBackgroundColor(MaterialColors.getColor(bottomNavigationView, R.attr.colorBrandPrimaryBase));
        badge.setVisible(true);
    }

    public static final void clearBadge(BottomNavigationView bottomNavigationView, int itemId) {
        Intrinsics.checkNotNullParameter(bottomNavigationView, "bottomNavigationView");
        // getBadge returns null if no badge was ever created for the item, which makes clearing a
        // no-op. The badge is hidden, not removed, so a later showBadge reuses it.
        BadgeDrawable badge = bottomNavigationView.getBadge(itemId);
        if (badge != null) {
            badge.setVisible(false);
        }
    }
}
