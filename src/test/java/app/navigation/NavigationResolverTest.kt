package app.navigation

import app.navigation.BottomNavFragmentType.BOTTOM_NAVIGATION_BAR
import app.navigation.BottomNavFragmentType.BOTTOM_TOOL_BAR
import app.navigation.BottomNavFragmentType.NO_BOTTOM_NAV_FRAGMENT
import app.navigation.TopNavFragmentType.CUSTOMER_MANAGEMENT_TOP_TOOL_BAR
import app.navigation.TopNavFragmentType.DEFAULT_TOP_TOOL_BAR
import app.navigation.TopNavFragmentType.NO_TOP_NAV_FRAGMENT
import app.util.ContentType
import org.junit.Assert.assertEquals
import org.junit.Test

/** The bars per kind of page; a page that takes over the screen gets none. */
class NavigationResolverTest {

    @Test
    fun barsFollowTheKindOfPage() {
        assertEquals(NavigationState(DEFAULT_TOP_TOOL_BAR, BOTTOM_NAVIGATION_BAR, true, false),
            NavigationResolver.resolve(ContentType.LANDING, false))
        assertEquals(NavigationState(DEFAULT_TOP_TOOL_BAR, BOTTOM_TOOL_BAR, true, true),
            NavigationResolver.resolve(ContentType.ARTICLE, false))
        assertEquals(NavigationState(CUSTOMER_MANAGEMENT_TOP_TOOL_BAR, NO_BOTTOM_NAV_FRAGMENT, false, false),
            NavigationResolver.resolve(ContentType.ACCOUNT, false))
        assertEquals(NavigationState(NO_TOP_NAV_FRAGMENT, NO_BOTTOM_NAV_FRAGMENT, false, false),
            NavigationResolver.resolve(ContentType.ONBOARDING, false))
        assertEquals(NavigationState(NO_TOP_NAV_FRAGMENT, NO_BOTTOM_NAV_FRAGMENT, false, false),
            NavigationResolver.resolve(ContentType.CENTER, true))
    }
}
