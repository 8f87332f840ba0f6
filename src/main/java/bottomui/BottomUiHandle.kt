package bottomui

/**
 * Values a bottom navigation fragment hands to the main screen through
 * NavigationFragment.dispatchHandleValue: a fragment result under [RESULT_KEY] with the value under its key.
 */
object BottomUiHandle {
    const val RESULT_KEY = "bottom_ui_handle_result"

    // the height in px the bottom bar takes up (0 while it slides away)
    const val HANDLE_BOTTOM_UI_HEIGHT_PX = "handle_bottom_ui_height_px"
}
