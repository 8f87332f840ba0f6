package app.navigation

import app.util.ContentType

/** Picks the top and bottom bars for the kind of page a content url shows. */
object NavigationResolver {
    /**
     * [takeOver]: the page takes over the whole screen (the onboarding that is still pending), so it
     * gets no bars whatever its url.
     */
    fun resolve(contentType: ContentType, takeOver: Boolean): NavigationState {
        if (takeOver) {
            return NavigationState(TopNavFragmentType.NO_TOP_NAV_FRAGMENT, BottomNavFragmentType.NO_BOTTOM_NAV_FRAGMENT, false, false)
        }
        return when (contentType) {
            // the tabs' own pages: logo bar and the tab bar, which stays while the page scrolls
            ContentType.CENTER, ContentType.LANDING ->
                NavigationState(TopNavFragmentType.DEFAULT_TOP_TOOL_BAR, BottomNavFragmentType.BOTTOM_NAVIGATION_BAR, true, false)
            // login, account and shop forms: a fixed bar without the account button, no tool bar
            ContentType.ACCOUNT, ContentType.SUBSCRIPTION_SHOP ->
                NavigationState(TopNavFragmentType.CUSTOMER_MANAGEMENT_TOP_TOOL_BAR, BottomNavFragmentType.NO_BOTTOM_NAV_FRAGMENT, false, false)
            ContentType.ONBOARDING ->
                NavigationState(TopNavFragmentType.NO_TOP_NAV_FRAGMENT, BottomNavFragmentType.NO_BOTTOM_NAV_FRAGMENT, false, false)
            // articles, channels and any other page: the tool bar (back, home, bookmark, share, ...), both bars give way while reading
            ContentType.ARTICLE, ContentType.ISSUE_ARTICLE, ContentType.CHANNEL, ContentType.MISCELLANEOUS ->
                NavigationState(TopNavFragmentType.DEFAULT_TOP_TOOL_BAR, BottomNavFragmentType.BOTTOM_TOOL_BAR, true, true)
        }
    }
}
