package app.navigation

// The fragment in top_nav_fragment_container
enum class TopNavFragmentType {
    DEFAULT_TOP_TOOL_BAR, CUSTOMER_MANAGEMENT_TOP_TOOL_BAR, NO_TOP_NAV_FRAGMENT
}
