package app.util;

import android.content.res.Resources;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.android.elffreunde.R;

public final class BottomNavigationBadges {
    public static final BottomNavigationBadges instance = new BottomNavigationBadges();

    private BottomNavigationBadges() {
        // no-op
    }

    public static final void showBadge(BottomNavigationView bottomNavigationView, int itemId, Resources resources) {
        ke.o_2.f(bottomNavigationView, "bottomNavigationView");
        ke.o_2.f(resources, "resources");
        t5.a_2 badge = bottomNavigationView.getOrCreateBadge(itemId);
        ke.o_2.e(badge, "getOrCreateBadge(...)");
        badge.P((int) resources.getDimension(R.dimen.bottom_navigation_badge_horizontal_offset));
        badge.S((int) resources.getDimension(R.dimen.bottom_navigation_badge_vertical_offset));
        badge.O(z5.a_2.d(bottomNavigationView, R.attr.colorBrandPrimaryBase));
        badge.V(true);
    }

    public static final void clearBadge(BottomNavigationView bottomNavigationView, int itemId) {
        ke.o_2.f(bottomNavigationView, "bottomNavigationView");
        t5.a_2 badge = bottomNavigationView.getBadge(itemId);
        if (badge != null) {
            badge.V(false);
        }
    }
}
