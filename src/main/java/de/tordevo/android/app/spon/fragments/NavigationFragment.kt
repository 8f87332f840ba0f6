/*
 * Base for the navigation fragments: it ties each one to a content URL and to the activity-scoped
 * WebPageViewModel, and carries messages both ways through the fragment result API. Incoming
 * bundles arrive under the subclass's resultKey, and onBundleReceived updates contentUrl when
 * contentUrlKey is present. Outgoing actions are posted under "nav_fragment_result" together with
 * the action, a payload and the current contentUrl. onViewCreated reads the starting URL from
 * arguments, calls setupViews, then observes page context, bookmark status and the third-level
 * flag for the view's lifetime, dropping page contexts that belong to another URL.
 */
package de.tordevo.android.app.spon.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import app.util.UrlUtils
import app.navigation.NavigationFragmentAction
import bottomui.BottomUiHandle
import webui.PageContext
import webui.WebPageViewModel

abstract class NavigationFragment(layoutId: Int) : Fragment(layoutId)
{
    /**
     * Starts from the arguments in onViewCreated and may later be replaced by bundles.
     */
    var contentUrl: String? = null
        private set
    abstract val resultKey: String
    abstract val contentUrlKey: String
    abstract fun setupViews(v: View)
    /**
     * Scoped to the activity, so all navigation fragments and the activity share one instance.
     */
    val pageViewModel: WebPageViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        Log.d("NavigationFragment", "listening to result Key: " + this.resultKey)
        // Registered in onCreate, before any view exists, so bundles can arrive before setupViews
        // has run.
        setFragmentResultListener(this.resultKey) { _: String, bundle: Bundle -> onBundleReceived(bundle) }
    }

    private fun handlePageContext(pageContext: PageContext)
    {
        // Both URLs go through the same normalization, so only differences it keeps count as a
        // mismatch.
        val urlFromContext = UrlUtils.normalizeUrl(pageContext.url).toString()

        val url = contentUrl
        val normalizedContentUrl = UrlUtils.normalizeUrl(url).toString()
        val isUriFromArgs = urlFromContext == normalizedContentUrl

        if (!isUriFromArgs) {
            Log.d("NavigationFragment", "$this - received pageContext for a different content url; ignoring | (from args: $normalizedContentUrl , from pageContext: $urlFromContext)")
            return
        }

        this.onPageContextChanged(pageContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        Log.d("NavigationFragment", "$this - onViewCreated")

        val arguments = requireArguments()
        // Set before setupViews, so subclass setup such as logo selection already sees the URL.
        this.contentUrl = arguments.getString(contentUrlKey)
        Log.d("NavigationFragment", "$this - required arg == $contentUrl")

        setupViews(view)

        // Tied to the view lifecycle, so observers stop with the view; each observer gets the
        // latest value when it starts.
        pageViewModel.getLatestPageContext().observe(viewLifecycleOwner) { pageContext: PageContext ->
            Log.d("NavigationFragment", "$this observing pageContext update: $pageContext")

            handlePageContext(pageContext) }

        pageViewModel.getCurrentBookmarkStatus().observe(viewLifecycleOwner) { bookmarkStatus: Boolean ->
            Log.d("NavigationFragment", "$this observing bookmarkStatus update: $bookmarkStatus")
            onBookmarkStatusUpdated(bookmarkStatus)
        }

        pageViewModel.getThirdNavigationLevel().observe(viewLifecycleOwner) { isThirdNavigationLevel: Boolean ->
            Log.d("NavigationFragment", "$this observing isThirdNavigationLevel update: $isThirdNavigationLevel")
            onThirdLevelNavigationChanged(isThirdNavigationLevel)
        }
    }

    open fun onBookmarkStatusUpdated(bookmarked: Boolean)
    {
        Log.d("NavigationFragment", "$this - onBookmarkStatusUpdated: $bookmarked")
    }

    open fun onContentUrlUpdated()
    {
        Log.d("NavigationFragment", "$this - onContentUrlUpdated: $contentUrl")
    }

    open fun onBundleReceived(bundle: Bundle)
    {
        Log.d("NavigationFragment", "receiving bundle: $bundle")

        // Without this key the URL is kept and no update hook runs.
        if (bundle.containsKey(contentUrlKey)) {
            contentUrl = bundle.getString(contentUrlKey)
            Log.d("NavigationFragment", "$this receiving content url: $contentUrl")
            onContentUrlUpdated()
        }
    }

    open fun onThirdLevelNavigationChanged(isThirdNavigationLevel: Boolean)
    {
        Log.d("NavigationFragment", "$this - onBookmarkStatusUpdated: $isThirdNavigationLevel")
    }

    open fun onPageContextChanged(pageContext: PageContext)
    {
        Log.d("NavigationFragment", "$this - processing pageContext: $pageContext with url == ${pageContext.url}")
        // do nothing by default
    }

    companion object

    /**
     * Each action carries contentUrl so the receiver knows which content the fragment showed.
     */
    fun sendNavAction(action: NavigationFragmentAction, actionPayload: Int = 0 /* 0 == nothing */)
    {
        val setResultBundle = bundleOf(
            "nav_fragment_action" to action,
            "nav_fragment_action_payload" to actionPayload,
            "url_from_fragment" to contentUrl
        )
        // Every subclass posts under the same request key, so one listener receives actions from
        // all of them.
        setFragmentResult("nav_fragment_result", setResultBundle)
    }

    fun sendNavActionWithString(action: NavigationFragmentAction, actionPayload: String)
    {
        val setResultBundle = bundleOf(
            "nav_fragment_action" to action,
            "nav_fragment_action_payload_string" to actionPayload,
            "url_from_fragment" to contentUrl
        )
        setFragmentResult("nav_fragment_result", setResultBundle)
    }

    // hands a value of the bottom UI (e.g. its height) to the main screen
    fun dispatchHandleValue(key: String, value: Int)
    {
        // Uses BottomUiHandle.RESULT_KEY rather than the nav action key, so it reaches a separate
        // listener.
        setFragmentResult(BottomUiHandle.RESULT_KEY, bundleOf(key to value))
    }
}
