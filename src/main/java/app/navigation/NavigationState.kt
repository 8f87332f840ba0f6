package app.navigation

// The bars for one content url, and whether each scrolls away with the page
data class NavigationState(
    val topNavFragmentType: TopNavFragmentType,
    val bottomNavFragmentType: BottomNavFragmentType,
    val isTopNavFragmentScrolling: Boolean,
    val isBottomNavFragmentScrolling: Boolean
)
