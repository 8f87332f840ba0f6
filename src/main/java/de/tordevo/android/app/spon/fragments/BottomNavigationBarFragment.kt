/*
 * Bottom navigation bar fragment that reports item taps as SELECT_BOTTOM_NAVIGATION_ITEM nav
 * actions and marks the active item from an index taken from its arguments or from a later bundle.
 * Badges follow a stored preference string: each menu item mapped to a magazine key gets a badge
 * while that string contains the key, and loses it otherwise. The view reference is cached in
 * navigationView, set in setupViews and looked up again in updateNavItems if missing.
 */
package de.tordevo.android.app.spon.fragments

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import app.navigation.NavigationFragmentAction
import app.preferences.AppPreferences
import app.util.BottomMenuKeys
import app.util.BottomNavigationBadges
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.android.elffreunde.R
import app.util2.StringUtils

class BottomNavigationBarFragment : NavigationFragment(R.layout.nav_fragment_bottom_navigation_bar)
{
    private var navigationView: BottomNavigationView? = null

    override val contentUrlKey: String get() = "contentUrlBottomFragment"
    override val resultKey: String get() = "resultKeyBottomFragment"

    /**
     * Items with no magazine key are left as they are; the preference is read again for each
     * mapped item.
     */
    private fun updateNavItems()
    {
        if (navigationView == null)
            navigationView = requireView().findViewById(R.id.bottom_navigation_view)

        val menu = requireNotNull(navigationView).menu
        val size = menu.size()
        for (menuIndex in 0 until size) {
            val menuItem = menu.getItem(menuIndex)
            val magazineKey = BottomMenuKeys.getMagazineKeyForMenuId(menuItem.itemId)
            magazineKey?.let {
                // The non-null assertion throws if the badge preference is null.
                if (StringUtils.containsString(AppPreferences.getBottomNavigationBadges()!!, it)) {
                    BottomNavigationBadges.showBadge(requireNotNull(navigationView), menuItem.itemId, resources)
                }
                else {
                    BottomNavigationBadges.clearBadge(requireNotNull(navigationView), menuItem.itemId)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // view is already set. It's okay to call findViewById() here
        selectNavItemByIndex(requireArguments().getInt("activeNavIndexBottomFragment"))
        // Runs after setupViews, so badges reflect the preference from the first frame.
        updateNavItems()
    }

    private fun selectNavItemByIndex(index: Int)
    {
        val menu = requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation_view).menu

        Log.d("BottomNavBarFragment", "selectBottomNavItemByIndex: $index")
        // A missing argument reads as 0, the first item; an index past the menu size makes getItem
        // throw.
        val menuItem = menu.getItem(index)
        menuItem.isChecked = true
    }

    override fun onBundleReceived(bundle: Bundle)
    {
        super.onBundleReceived(bundle)

        if (bundle.containsKey("activeNavIndexBottomFragment")) {
            val from = bundle.getInt("activeNavIndexBottomFragment")
            selectNavItemByIndex(from)
        }

        // Only the presence of this key matters; its value is ignored and badges are recomputed
        // from the preference.
        if (bundle.containsKey("onBadgesUpdatedBottomFragment")) {
            updateNavItems()
        }
    }

    override fun setupViews(v: View)
    {
        navigationView = v.findViewById(R.id.bottom_navigation_view)
        // findViewById on a view returns that view itself when its id matches, so this is the same
        // view as navigationView.
        val landingsContainer = navigationView!!.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)

        if (landingsContainer != null) {
            landingsContainer.setOnItemSelectedListener { item -> onNavItemSelected(this, item) }
        }
    }

    companion object
    {
        private fun onNavItemSelected(fragment: BottomNavigationBarFragment, item: MenuItem): Boolean
        {
            Log.d("BottomNavBarFragment", "bottom nav item pressed: " + item.itemId)
            fragment.sendNavAction(NavigationFragmentAction.SELECT_BOTTOM_NAVIGATION_ITEM, item.itemId)
            // Returning true lets the bar show the tapped item as selected.
            return true
        }
    }
}
