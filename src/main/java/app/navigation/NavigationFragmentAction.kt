package app.navigation

/**
 * What a navigation fragment reports to the main screen (fragment result `nav_fragment_result`).
 * TAP_TOOL_BAR_ACTION and SELECT_BOTTOM_NAVIGATION_ITEM carry the tapped view or menu id as payload,
 * SEARCH_BAR_ACTION_FIND_MATCHES the query as string payload.
 */
enum class NavigationFragmentAction {
    TAP_TOOL_BAR_ACTION,
    SELECT_BOTTOM_NAVIGATION_ITEM,
    SEARCH_BAR_ACTION_FIND_MATCHES,
    SEARCH_BAR_ACTION_CLEAR_MATCHES,
    SEARCH_BAR_ACTION_FIND_NEXT_MATCH,
    SEARCH_BAR_ACTION_FIND_PREVIOUS_MATCH
}
