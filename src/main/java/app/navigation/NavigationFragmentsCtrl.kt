/*
 * Keeps the activity's top and bottom navigation fragment containers in step with the content
 * shown in a web view, and passes messages between those fragments and the activity.
 * updateNavigationFragments classifies a URL and resolves it to a NavigationState. For each
 * container it then either sends fresh data to the fragment already there, through a fragment
 * result, or swaps in a new fragment. Last, it sets that container's scroll behavior. Messages go
 * down to the fragments under two result keys, one per container, and fragment actions come back
 * up under a third key, which needs registerNavigationFragmentListener to have been called first.
 */
package app.navigation

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.commit
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior
import app.util.ContentType
import app.util.UrlUtils
import webui.WebViewInstance
import webui.WebViewInstance.TOP_LEVEL_WEB_VIEW_02
import webui.WebViewInstance.TOP_LEVEL_WEB_VIEW_03
import webui.WebViewInstance.TOP_LEVEL_WEB_VIEW_04
import webui.WebViewInstance.TOP_LEVEL_WEB_VIEW_05
import de.android.elffreunde.R
import de.tordevo.android.app.spon.fragments.BottomNavigationBarFragment
import de.tordevo.android.app.spon.fragments.BottomToolBarFragment
import de.tordevo.android.app.spon.fragments.CustomerManagementTopToolBarFragment
import de.tordevo.android.app.spon.fragments.NavigationFragment
import de.tordevo.android.app.spon.fragments.TopToolBarFragment
import app.navigation.BottomNavFragmentType.BOTTOM_NAVIGATION_BAR
import app.navigation.BottomNavFragmentType.BOTTOM_TOOL_BAR
import app.navigation.BottomNavFragmentType.NO_BOTTOM_NAV_FRAGMENT
import app.navigation.TopNavFragmentType.CUSTOMER_MANAGEMENT_TOP_TOOL_BAR
import app.navigation.TopNavFragmentType.DEFAULT_TOP_TOOL_BAR
import app.navigation.TopNavFragmentType.NO_TOP_NAV_FRAGMENT
import app.callbacks.NavigationActivity
import app.preferences.AppPreferences

/**
 * Holds no state except a cached view of the top container's parent; all fragment state lives in
 * the activity's supportFragmentManager.
 */
class NavigationFragmentsCtrl {
    private fun addNavigationFragment(
        activity: AppCompatActivity, fragment: NavigationFragment, navFragmentArgs: Bundle, containerViewId: Int
    ) {
        Log.d(
            "NavigationFragmentsCtrl", "adding navigation fragment $fragment"
        )
        // The commit is asynchronous, so a findFragmentById on the same container right after this
        // call can still return the previous fragment until the transaction runs.
        activity.supportFragmentManager.commit {
            setReorderingAllowed(true)
            // Arguments are set inside the block, before the transaction is committed, while the
            // new fragment is not yet attached to any manager.
            fragment.arguments = navFragmentArgs
            // replace swaps out whatever fragment the container holds, so an empty container and
            // an occupied one are handled the same way.
            replace(containerViewId, fragment)
        }
    }

    /**
     * Maps the web view instance to the bottom bar's active slot, for example
     * TOP_LEVEL_WEB_VIEW_03 gives 2; every instance not listed here, including the first top-level
     * one, gives 0.
     */
    private fun getNavIndex(webViewInstance: WebViewInstance): Int {
        return when (webViewInstance) {
            TOP_LEVEL_WEB_VIEW_02 -> 1
            TOP_LEVEL_WEB_VIEW_03 -> 2
            TOP_LEVEL_WEB_VIEW_04 -> 3
            TOP_LEVEL_WEB_VIEW_05 -> 4
            else -> 0
        }
    }

    /**
     * Returns true when the bottom container already holds an added fragment of the requested
     * type. For NO_BOTTOM_NAV_FRAGMENT it returns true when the container is empty or its fragment
     * is not added. Callers treat true as "keep the current fragment and only send it new data".
     */
    private fun shouldReplaceBottomFragment(
        activity: AppCompatActivity, bottomNavFragmentType: BottomNavFragmentType
    ): Boolean {
        val bottomNavFragment = activity.supportFragmentManager.findFragmentById(R.id.bottom_nav_fragment_container)

        Log.d(
            "NavigationFragmentsCtrl",
            "previous bottom nav fragment: $bottomNavFragment"
        )

        return when (bottomNavFragmentType) {
            BOTTOM_NAVIGATION_BAR -> bottomNavFragment is BottomNavigationBarFragment && bottomNavFragment.isAdded

            BOTTOM_TOOL_BAR -> bottomNavFragment is BottomToolBarFragment && bottomNavFragment.isAdded

            // A fragment that is found but not added counts as absent here, matching
            // isBottomNavFragmentShown.
            NO_BOTTOM_NAV_FRAGMENT -> bottomNavFragment == null || !bottomNavFragment.isAdded
        }
    }

    /**
     * Same check as for the bottom container, applied to the top container and its two toolbar
     * fragment classes.
     */
    private fun shouldReplaceTopFragment(
        activity: AppCompatActivity, topNavFragmentType: TopNavFragmentType
    ): Boolean {
        val topNavFragment = activity.supportFragmentManager.findFragmentById(R.id.top_nav_fragment_container)

        Log.d(
            "NavigationFragmentsCtrl",
            "previous top nav fragment: $topNavFragment"
        )

        return when (topNavFragmentType) {
            DEFAULT_TOP_TOOL_BAR -> topNavFragment is TopToolBarFragment && topNavFragment.isAdded

            CUSTOMER_MANAGEMENT_TOP_TOOL_BAR -> topNavFragment is CustomerManagementTopToolBarFragment && topNavFragment.isAdded

            NO_TOP_NAV_FRAGMENT -> topNavFragment == null || !topNavFragment.isAdded
        }
    }

    /**
     * Unpacks a result sent by a navigation fragment and forwards it. Bundle.getInt yields 0 and
     * getString yields null when a fragment leaves those keys out. The activity must implement
     * NavigationActivity, or the cast throws ClassCastException.
     */
    private fun onNavigationFragmentResult(activity: AppCompatActivity, requestKey: String, result: Bundle) {
        val action: NavigationFragmentAction =
            result.getSerializable(RESULT_KEY_NAVIGATION_FRAGMENT_ACTION) as NavigationFragmentAction
        val payload: Int = result.getInt(RESULT_KEY_NAVIGATION_FRAGMENT_ACTION_PAYLOAD)
        val payloadString: String? = result.getString(RESULT_KEY_NAVIGATION_FRAGMENT_ACTION_PAYLOAD_STRING)
        val contentUrl: String? = result.getString(RESULT_KEY_URL_FROM_FRAGMENT)

        val navigationActivity = activity as NavigationActivity

        navigationActivity.onNavigationFragmentAction(action, payload, payloadString, contentUrl)
    }

    /**
     * Does nothing when the container is already empty, so calling it again for a container that
     * has no fragment is harmless.
     */
    private fun removeFragment(activity: AppCompatActivity, containerViewId: Int) {
        // Check if the fragment exists before removing
        val existingFragment = activity.supportFragmentManager.findFragmentById(containerViewId)

        if (existingFragment != null) {
            Log.d(
                "NavigationFragmentsCtrl", "removing navigation fragment $existingFragment"
            )
            activity.supportFragmentManager.commit {
                setReorderingAllowed(true)
                remove(existingFragment)
            }
        }
    }

    /**
     * Scrolling only applies when a bottom fragment is wanted, so a scrolling flag paired with
     * NO_BOTTOM_NAV_FRAGMENT still switches scrolling off.
     */
    private fun setBottomNavScrollBehavior(activity: AppCompatActivity, navigationState: NavigationState) {
        val scrolling: Boolean =
            navigationState.isBottomNavFragmentScrolling && navigationState.bottomNavFragmentType != NO_BOTTOM_NAV_FRAGMENT
        val bottomNavContainer = activity.findViewById<FragmentContainerView>(R.id.bottom_nav_fragment_container)
        val layoutParams = bottomNavContainer.layoutParams as CoordinatorLayout.LayoutParams

        if (scrolling) {
            // Attaches the hide-on-scroll behavior only once, so a behavior that is already
            // attached keeps its current slide state across URL changes.
            if (layoutParams.behavior == null) {
                layoutParams.behavior = HideBottomViewOnScrollBehavior<View>()
            }
        } else {
            // Before detaching, the bar is slid back into view. Without this step, a bar hidden by
            // an earlier scroll would stay off screen with nothing left to bring it back.
            val behavior = layoutParams.behavior as HideBottomViewOnScrollBehavior<View>?

            behavior?.slideUp(bottomNavContainer)
            layoutParams.behavior = null
        }
    }

    private fun setTopNavScrollBehavior(activity: AppCompatActivity, navigationState: NavigationState) {
        val scrolling: Boolean =
            navigationState.isTopNavFragmentScrolling && navigationState.topNavFragmentType != NO_TOP_NAV_FRAGMENT

        // The lookup runs on first use and the result is cached in topNavParentContainer, which
        // expandTopAppBar also fills and reads.
        if (topNavParentContainer == null) {
            topNavParentContainer = activity.findViewById<LinearLayout>(R.id.top_nav_fragment_parent_container)
        }

        val layoutParams = topNavParentContainer!!.layoutParams as AppBarLayout.LayoutParams

        if (scrolling) {
            // With SCROLL and ENTER_ALWAYS, the AppBarLayout scrolls the top bar away on downward
            // scrolling and brings it back on any upward scroll. NO_SCROLL pins it in place.
            layoutParams.scrollFlags = SCROLL_FLAG_SCROLL or SCROLL_FLAG_ENTER_ALWAYS
        } else {
            layoutParams.scrollFlags = SCROLL_FLAG_NO_SCROLL
        }

        // Apply the updated layout params back to the top nav parent container
        topNavParentContainer!!.layoutParams = layoutParams
    }

    /**
     * Sends the collapse request only when one of the two top toolbar types is in the top
     * container; otherwise no result is set, so nothing is stored for a later listener.
     */
    fun collapseSearchView(activity: AppCompatActivity) {
        if (shouldReplaceTopFragment(activity, DEFAULT_TOP_TOOL_BAR) ||
            shouldReplaceTopFragment(activity, CUSTOMER_MANAGEMENT_TOP_TOOL_BAR)
        ) {
            val bundle = bundleOf(
                "collapseSearchViewTopFragment" to true
            )

            activity.supportFragmentManager.setFragmentResult(RESULT_KEY_TOP_NAV_FRAGMENT, bundle)
        }
    }

    /**
     * Cached parent of the top navigation container, filled lazily by setTopNavScrollBehavior or
     * expandTopAppBar, whichever runs first.
     */
    private var topNavParentContainer: LinearLayout? = null

    fun expandTopAppBar(activity: AppCompatActivity) {
        if (topNavParentContainer == null) {
            topNavParentContainer = activity.findViewById<LinearLayout>(R.id.top_nav_fragment_parent_container)
        }

        // Expands only when the container sits directly inside an AppBarLayout; in any other
        // layout the call does nothing.
        if (topNavParentContainer!!.parent is AppBarLayout) {
            val appBarLayout = topNavParentContainer!!.parent as AppBarLayout

            // Expand the AppBarLayout smoothly
            appBarLayout.setExpanded(true, true)
        }
    }

    /**
     * Reports only whether any added fragment is in the bottom container, whatever its type.
     */
    fun isBottomNavFragmentShown(activity: AppCompatActivity): Boolean {
        val bottomNavFragment = activity.supportFragmentManager.findFragmentById(R.id.bottom_nav_fragment_container)

        return bottomNavFragment != null && bottomNavFragment.isAdded
    }

    /**
     * Tying the listener to the activity as lifecycle owner means results are delivered only while
     * it is at least started, and the FragmentManager drops the listener when the activity is
     * destroyed.
     */
    fun registerNavigationFragmentListener(activity: AppCompatActivity) {
        // Forward results of the navigation fragments to the navigation activity
        activity.supportFragmentManager.setFragmentResultListener(
            RESULT_KEY_NAVIGATION_FRAGMENT, activity
        ) { requestKey, bundle ->
            onNavigationFragmentResult(
                activity, requestKey, bundle
            )
        }
    }

    fun unregisterNavigationFragmentListener(activity: AppCompatActivity) {
        activity.supportFragmentManager.clearFragmentResultListener(RESULT_KEY_NAVIGATION_FRAGMENT)
    }

    /**
     * Badge refreshes go only to the full bottom navigation bar; with the bottom tool bar or an
     * empty container, nothing is sent.
     */
    fun updateBottomBadges(activity: AppCompatActivity) {
        if (shouldReplaceBottomFragment(
                activity, BOTTOM_NAVIGATION_BAR
            )
        ) {
            val bundle = bundleOf(
                "onBadgesUpdatedBottomFragment" to true
            )

            activity.supportFragmentManager.setFragmentResult(RESULT_KEY_BOTTOM_NAV_FRAGMENT, bundle)
        }
    }

    // Adds, updates or removes the top and bottom navigation fragments for the given content url
    fun updateNavigationFragments(
        activity: AppCompatActivity, contentUrl: String, webViewInstance: WebViewInstance, takeOver: Boolean
    ) {
        // Gather arguments for each contentType and navigation fragment
        val contentType: ContentType? = UrlUtils.classifyUrl(contentUrl, webViewInstance.isTopLevel)
        // takeOver is handed to NavigationResolver together with the content type, and the
        // resulting state drives both containers below.
        val navigationState: NavigationState = NavigationResolver.resolve(contentType!!, takeOver)
        val (
            topNavFragmentType,
            bottomNavFragmentType,
            isTopNavFragmentScrolling,
            isBottomNavFragmentScrolling
        ) = navigationState

        Log.d(
            "NavigationFragmentsCtrl",
            "updateNavigationFragments for url $contentUrl: contentType == $contentType " +
                    "| topNavFragmentType == $topNavFragmentType " +
                    "| bottomNavFragmentType == $bottomNavFragmentType " +
                    "| isTopNavFragmentScrolling == $isTopNavFragmentScrolling " +
                    "| isBottomNavFragmentScrolling == $isBottomNavFragmentScrolling"
        )

        // Dev options count as enabled when either of the two personalize-dev preferences is set.
        val topNavFragmentExtraData: Bundle = bundleOf(
            "contentUrlTopFragment" to contentUrl,
            "devOptionsEnabledTopFragment" to
                (AppPreferences.isPersonalizeDev() || AppPreferences.isPersonalizeIqdDev())
        )
        // The bottom fragment receives the active slot from getNavIndex, so switching between
        // top-level web views moves the highlighted item.
        val bottomNavFragmentExtraData: Bundle = bundleOf(
            "contentUrlBottomFragment" to contentUrl,
            "activeNavIndexBottomFragment" to getNavIndex(webViewInstance)
        )

        // Top nav fragment
        if (shouldReplaceTopFragment(activity, navigationState.topNavFragmentType)) {
            Log.d(
                "NavigationFragmentsCtrl", "top navigation fragment is staying the same"
            )

            // The fragment that is already there gets the new URL and flags as a fragment result
            // instead of being rebuilt.
            activity.supportFragmentManager.setFragmentResult(
                RESULT_KEY_TOP_NAV_FRAGMENT, topNavFragmentExtraData
            )
        } else {
            Log.d(
                "NavigationFragmentsCtrl", "top navigation fragment is changing"
            )

            // Clears any result still stored under the top key, so a listener registered later for
            // that key does not pick up data from an earlier call. The new fragment gets its data
            // from its arguments instead.
            activity.supportFragmentManager.clearFragmentResult(RESULT_KEY_TOP_NAV_FRAGMENT)

            // Adds or replaces top navigation fragment
            when (navigationState.topNavFragmentType) {
                DEFAULT_TOP_TOOL_BAR -> addNavigationFragment(
                    activity, TopToolBarFragment(), topNavFragmentExtraData, R.id.top_nav_fragment_container
                )

                CUSTOMER_MANAGEMENT_TOP_TOOL_BAR -> addNavigationFragment(
                    activity,
                    CustomerManagementTopToolBarFragment(),
                    topNavFragmentExtraData,
                    R.id.top_nav_fragment_container
                )

                NO_TOP_NAV_FRAGMENT -> removeFragment(activity, R.id.top_nav_fragment_container)
            }
        }

        // Set scroll behavior for top nav fragment
        setTopNavScrollBehavior(activity, navigationState)

        // Bottom nav fragment
        if (shouldReplaceBottomFragment(activity, navigationState.bottomNavFragmentType)) {
            Log.d(
                "NavigationFragmentsCtrl",
                "bottom navigation fragment is staying the same: resultKeyBottomFragment, $bottomNavFragmentExtraData"
            )

            activity.supportFragmentManager.setFragmentResult(
                RESULT_KEY_BOTTOM_NAV_FRAGMENT, bottomNavFragmentExtraData
            )
        } else {
            Log.d(
                "NavigationFragmentsCtrl", "bottom navigation fragment is changing"
            )

            // Same reasoning as the top container: a stored result from an earlier call is dropped
            // before the bottom fragment is swapped.
            activity.supportFragmentManager.clearFragmentResult(RESULT_KEY_BOTTOM_NAV_FRAGMENT)

            // Adds or replaces bottom navigation fragment
            when (navigationState.bottomNavFragmentType) {
                BOTTOM_NAVIGATION_BAR -> addNavigationFragment(
                    activity,
                    BottomNavigationBarFragment(),
                    bottomNavFragmentExtraData,
                    R.id.bottom_nav_fragment_container
                )

                BOTTOM_TOOL_BAR -> addNavigationFragment(
                    activity, BottomToolBarFragment(), bottomNavFragmentExtraData, R.id.bottom_nav_fragment_container
                )

                NO_BOTTOM_NAV_FRAGMENT -> removeFragment(activity, R.id.bottom_nav_fragment_container)
            }
        }

        // Set scroll behavior for bottom nav fragment
        setBottomNavScrollBehavior(activity, navigationState)
    }

    /**
     * Forwards web view search text to whichever of the two top toolbar types is shown; with no
     * top toolbar the text is dropped.
     */
    fun sendSearchResults(activity: AppCompatActivity, searchResult: String) {
        // Post results to the top navigation fragment
        if (shouldReplaceTopFragment(activity, DEFAULT_TOP_TOOL_BAR) ||
            shouldReplaceTopFragment(activity, CUSTOMER_MANAGEMENT_TOP_TOOL_BAR)
        ) {
            val bundle: Bundle = bundleOf(
                "webViewSearchResultsTextTopFragment" to searchResult
            )

            activity.supportFragmentManager.setFragmentResult(RESULT_KEY_TOP_NAV_FRAGMENT, bundle)
        }
    }

    companion object {
        /**
         * Key that navigation fragments use to report actions up to the activity; the keys below
         * it name the fields inside that result bundle.
         */
        private const val RESULT_KEY_NAVIGATION_FRAGMENT = "nav_fragment_result"
        private const val RESULT_KEY_NAVIGATION_FRAGMENT_ACTION = "nav_fragment_action"
        private const val RESULT_KEY_NAVIGATION_FRAGMENT_ACTION_PAYLOAD = "nav_fragment_action_payload"
        private const val RESULT_KEY_NAVIGATION_FRAGMENT_ACTION_PAYLOAD_STRING = "nav_fragment_action_payload_string"
        private const val RESULT_KEY_URL_FROM_FRAGMENT = "url_from_fragment"
        /**
         * The two keys below are used to send data down to the fragment currently in the top or
         * bottom container.
         */
        private const val RESULT_KEY_TOP_NAV_FRAGMENT = "resultKeyTopFragment"
        private const val RESULT_KEY_BOTTOM_NAV_FRAGMENT = "resultKeyBottomFragment"
    }
}
