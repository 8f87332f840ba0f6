/*
 * Base for the top toolbar fragment: it inflates the default menu, shows or hides the dev-settings
 * item, swaps the logo as the content URL changes and attaches a search bar to the menu. Taps on
 * the dev item and the logo, and every search bar callback, become nav actions through
 * sendNavAction or sendNavActionWithString. Bundles arriving under this fragment's result key can
 * toggle the dev item, set the search results text or collapse the search. setupViews runs from
 * NavigationFragment.onViewCreated, and onDestroyView resets the search helper and cached logo so
 * a recreated view starts fresh.
 */
package de.tordevo.android.app.spon.fragments

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import app.navigation.NavigationFragmentAction
import app.util.CustomizedSearchBar
import app.util.TabMapper
import com.google.android.material.appbar.MaterialToolbar
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import app.callbacks.SearchBarListener
import app.util2.ButtonTinter

abstract class AbstractTopToolbarFragment : NavigationFragment(R.layout.nav_fragment_top_tool_bar), SearchBarListener
{
    private var searchHelper: CustomizedSearchBar? = null
    // Holds -1 until a non-default logo has been drawn for the current view.
    private var lastLogoRes = -1

    // Looked up on each access; requireView throws if the view is not created or already
    // destroyed.
    private val toolbarMenu: Menu get()
    {
        val toolbarFragment = requireView().findViewById<MaterialToolbar>(R.id.toolbar_fragment)
        return toolbarFragment.menu
    }

    private fun updateDevSettingsItem(enabled: Boolean)
    {
        toolbarMenu.findItem(R.id.action_dev_settings)?.let {
            it.isVisible = enabled
            it.isEnabled = enabled
        }
    }

    // On the first call a default logo is not drawn, so the layout's own image stays; after that
    // the logo is redrawn only on change. Example: default D first leaves lastLogoRes at -1, a
    // later X draws X, then D draws D.
    private fun updateLogo()
    {
        val logoRes = TabMapper.getLogoRes(contentUrl)

        if (lastLogoRes == -1) {
            if (!TabMapper.isDefaultLogo(logoRes)) {
                lastLogoRes = logoRes
                ButtonTinter.setViewImageDrawable(requireView(), R.id.top_toolbar_logo, logoRes, MainApplication.getInstance())
            }
        }
        else if (logoRes != lastLogoRes) {
            lastLogoRes = logoRes
            ButtonTinter.setViewImageDrawable(requireView(), R.id.top_toolbar_logo, logoRes, MainApplication.getInstance())
        }
    }

    companion object
    {
        // Only the dev-settings item is consumed; returning false for any other id leaves it to
        // other handlers.
        private fun onToolbarMenuItemSelected(fragment: AbstractTopToolbarFragment, item: MenuItem): Boolean
        {
            return when (item.itemId) {
                R.id.action_dev_settings -> {
                    fragment.sendNavAction(NavigationFragmentAction.TAP_TOOL_BAR_ACTION, item.itemId)
                    true
                }
                else -> false
            }
        }
        private fun onLogoClicked(fragment: AbstractTopToolbarFragment, view: View)
        {
            // The logo's view id is the payload, so the receiver can tell a logo tap from a menu
            // item tap under the same action.
            fragment.sendNavAction(NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.top_toolbar_logo)
        }
    }

    abstract fun setupToolbar(toolbar: MaterialToolbar)
    // These keys differ from the bottom fragment's, so each fragment only gets bundles meant for
    // it.
    override val resultKey: String get() = "resultKeyTopFragment"
    override val contentUrlKey: String get() = "contentUrlTopFragment"

    override fun onDestroyView()
    {
        // The search helper is tied to this view's menu, so it is dropped with the view; later
        // bundles then skip search updates.
        searchHelper = null
        lastLogoRes = -1
        super.onDestroyView()
    }

    override fun onQueryChanged(searchQuery: String)
    {
        sendNavActionWithString(NavigationFragmentAction.SEARCH_BAR_ACTION_FIND_MATCHES, searchQuery)
    }

    override fun onQueryCleared()
    {
        sendNavAction(NavigationFragmentAction.SEARCH_BAR_ACTION_CLEAR_MATCHES)
    }

    override fun onPrevious()
    {
        sendNavAction(NavigationFragmentAction.SEARCH_BAR_ACTION_FIND_PREVIOUS_MATCH)
    }

    override fun onNext()
    {
        sendNavAction(NavigationFragmentAction.SEARCH_BAR_ACTION_FIND_NEXT_MATCH)
    }

    override fun setSearchActive(active: Boolean)
    {
        pageViewModel.setSearchActive(active)
    }

    override fun onContentUrlUpdated()
    {
        super.onContentUrlUpdated()

        updateLogo()

    }

    override fun onBundleReceived(bundle: Bundle)
    {
        super.onBundleReceived(bundle)

        // Each key is checked on its own, so one bundle can carry several of these updates at
        // once.
        if (bundle.containsKey("devOptionsEnabledTopFragment")) {
            val isDevSettingsActionEnabled = bundle.getBoolean("devOptionsEnabledTopFragment")
            Log.d("TopToolBarFragment", "$this receiving dev options enabled: $isDevSettingsActionEnabled")

            updateDevSettingsItem(isDevSettingsActionEnabled)
        }

        if (bundle.containsKey("webViewSearchResultsTextTopFragment")) {
            val searchResultText = bundle.getString("webViewSearchResultsTextTopFragment")
            Log.d("TopToolBarFragment", "$this receiving new search results String: $searchResultText")
            // requireNotNull throws if the key is present with a null value; before setupViews the
            // helper is null and the text is ignored.
            searchHelper?.setResultsText(requireNotNull(searchResultText))
        }

        if (bundle.containsKey("collapseSearchViewTopFragment")) {
            Log.d("TopToolBarFragment", "$this receiving 'hide search view'")
            searchHelper?.collapseSearch()
        }
    }

    override fun setupViews(v: View)
    {
        val toolbar = v.findViewById<MaterialToolbar>(R.id.toolbar_fragment)
        toolbar.inflateMenu(R.menu.menu_top_tool_bar_default)
        val menu = toolbar.menu

        val devSettingsItem = menu.findItem(R.id.action_dev_settings)
        // getBoolean yields false when the argument is missing, which hides and disables the item.
        val isDevSettingsActionEnabled = requireArguments().getBoolean("devOptionsEnabledTopFragment")

        devSettingsItem?.let {
            it.isVisible = isDevSettingsActionEnabled
            it.isEnabled = isDevSettingsActionEnabled
        }

        updateLogo()
        // The handlers live in the companion and get the fragment passed in explicitly.
        toolbar.setOnMenuItemClickListener { item -> onToolbarMenuItemSelected(this, item) }
        toolbar.findViewById<ImageView>(R.id.top_toolbar_logo).setOnClickListener { v -> onLogoClicked(this, v) }

        // Called after inflation and listener setup, so a subclass sees the default menu and may
        // adjust it.
        setupToolbar(toolbar)

        val context = requireContext()
        searchHelper = CustomizedSearchBar(context, this@AbstractTopToolbarFragment)

        val typedValue = TypedValue()
        // Reads the theme's action bar height and converts it to pixels for the search bar's top
        // padding.
        requireActivity().theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
        val topPadding = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
        // Requires the menu inflated above; the helper was assigned just before, so the non-null
        // assertion holds here.
        searchHelper!!.attachToMenu(menu!!, topPadding)
    }
}
