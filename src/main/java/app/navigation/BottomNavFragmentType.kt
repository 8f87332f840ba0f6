package app.navigation

// The fragment in bottom_nav_fragment_container
enum class BottomNavFragmentType {
    BOTTOM_NAVIGATION_BAR, BOTTOM_TOOL_BAR, NO_BOTTOM_NAV_FRAGMENT
}
