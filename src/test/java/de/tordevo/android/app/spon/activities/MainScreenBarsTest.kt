package de.tordevo.android.app.spon.activities

import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.navigation.NavigationFragmentsCtrl
import app.preferences.AppPreferences
import app.util.UrlUtils
import banner.AnimationType
import banner.BannerNotificationManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.stepstone.apprating.AppRatingDialog
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import de.tordevo.android.app.spon.fragments.BottomNavigationBarFragment
import de.tordevo.android.app.spon.fragments.BottomToolBarFragment
import de.tordevo.android.app.spon.fragments.CustomerManagementTopToolBarFragment
import de.tordevo.android.app.spon.fragments.TopToolBarFragment
import de.tordevo.android.app.spon.layout.FontSizeDialogFragment
import model.BannerNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import prompt.AppRatingStatus
import webui.WebViewInstance
import java.util.concurrent.Executors

/** The main screen's bars, find in page, badges, banners, rating prompt, font-size and dark-mode dialogs. */
@RunWith(RobolectricTestRunner::class)
class MainScreenBarsTest {

    private fun start(): MainContentActivity = Robolectric.buildActivity(
        MainContentActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainContentActivity::class.java)
    ).setup().get()

    private fun MainContentActivity.fragmentIn(containerId: Int) = supportFragmentManager.findFragmentById(containerId)

    private fun MainContentActivity.showBars(url: String, instance: WebViewInstance, takeOver: Boolean = false) {
        NavigationFragmentsCtrl().updateNavigationFragments(this, url, instance, takeOver)
        supportFragmentManager.executePendingTransactions()
        ShadowLooper.idleMainLooper()
    }

    // banners and the rating form travel through pool and timer threads before they reach the main looper
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    private fun <T> onPool(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    private fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    @Test
    fun barsFollowTheContentUrl() {
        val activity = start()

        activity.showBars(UrlUtils.getHomeUrl(), WebViewInstance.TOP_LEVEL_WEB_VIEW_01)
        assertTrue(activity.fragmentIn(R.id.top_nav_fragment_container) is TopToolBarFragment)
        assertTrue(activity.fragmentIn(R.id.bottom_nav_fragment_container) is BottomNavigationBarFragment)

        activity.showBars(UrlUtils.getHomeUrl() + "politik/ein-artikel", WebViewInstance.LOWER_LEVEL_WEB_VIEW)
        assertTrue(activity.fragmentIn(R.id.bottom_nav_fragment_container) is BottomToolBarFragment)

        activity.showBars(UrlUtils.getAccountUrl(), WebViewInstance.LOWER_LEVEL_WEB_VIEW)
        assertTrue(activity.fragmentIn(R.id.top_nav_fragment_container) is CustomerManagementTopToolBarFragment)
        assertNull(activity.fragmentIn(R.id.bottom_nav_fragment_container))

        activity.showBars(UrlUtils.getHomeUrl(), WebViewInstance.TOP_LEVEL_WEB_VIEW_01, takeOver = true)
        assertNull(activity.fragmentIn(R.id.top_nav_fragment_container))
    }

    @Test
    fun bottomTabReachesTheMainScreenAndBadgeFromPushShows() {
        val activity = start()
        activity.showBars(UrlUtils.getHomeUrl(), WebViewInstance.TOP_LEVEL_WEB_VIEW_01)
        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)

        bottomNavigation.selectedItemId = R.id.bottom_action_magazine
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<SwipeRefreshLayout>(R.id.top_level_swipe_refresh_03).visibility)

        AppPreferences.addBottomNavigationBadge("bottom_magazine")
        activity.refreshBadges()
        ShadowLooper.idleMainLooper()
        assertTrue(bottomNavigation.getBadge(R.id.bottom_action_magazine)!!.isVisible)
    }

    @Test
    fun eachBottomTabLoadsItsOwnPageFromTheSettings() {
        val activity = start()
        activity.showBars(UrlUtils.getHomeUrl(), WebViewInstance.TOP_LEVEL_WEB_VIEW_01)
        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        val tabs = listOf(
            R.id.bottom_action_news to R.id.top_level_webview_02, R.id.bottom_action_magazine to R.id.top_level_webview_03,
            R.id.bottom_action_audio to R.id.top_level_webview_04, R.id.bottom_action_more to R.id.top_level_webview_05
        )

        val loaded = listOf(UrlUtils.getHomeUrl()) + tabs.map { (item, webView) ->
            bottomNavigation.selectedItemId = item
            ShadowLooper.idleMainLooper()
            UrlUtils.stripQuery(shadowOf(activity.findViewById<WebView>(webView)).lastLoadedUrl)
        }

        val settings = (2..5).map { UrlUtils.toAbsoluteUrl(MainApplication.getInstance().getProperty("tab_0${it}_relative_url")) }
        assertEquals(listOf(UrlUtils.getHomeUrl()) + settings, loaded)
        assertEquals(5, loaded.toSet().size)
    }

    @Test
    fun findResultsOfTheWebViewShowInTheSearchBar() {
        val activity = start()
        activity.showBars(UrlUtils.getHomeUrl(), WebViewInstance.TOP_LEVEL_WEB_VIEW_01)
        val searchItem = activity.findViewById<MaterialToolbar>(R.id.toolbar_fragment).menu.findItem(R.id.action_search)
        searchItem.expandActionView()
        val searchView = searchItem.actionView as SearchView
        searchView.setQuery("Elf", false)

        activity.updateFindResult("2/5")
        ShadowLooper.idleMainLooper()

        val bar = searchView.getChildAt(0) as LinearLayout
        assertTrue((0 until bar.childCount).map { bar.getChildAt(it) }.any { it is TextView && it.text.toString() == "2/5" })
    }

    @Test
    fun savedBannerIsShownAndDismissedAfterItsSeconds() {
        val activity = start()
        onPool { BannerNotificationManager.saveBanner(BannerNotification("b1", "type_audio_entries_added", true, 1, "audioAmount=3", 1)) }

        activity.showBanner(AnimationType.NO_ANIMATION, true, null)
        waitFor("the banner") { latestPopup()?.isShowing == true }
        val title = latestPopup()!!.contentView.findViewById<TextView>(R.id.playlist_added_title).text.toString()
        assertTrue(title, title.contains("3"))

        waitFor("the banner to hide itself") { latestPopup()?.isShowing == false }
    }

    @Test
    fun closedBannerIsGoneFromTheDatabase() {
        val activity = start()
        onPool { BannerNotificationManager.saveBanner(BannerNotification("issue-7", "type_download_failed", false, 0, "downloadUrl=u#xOx#metaUrl=m", 1)) }
        activity.showBanner(AnimationType.NO_ANIMATION, true, null)
        waitFor("the banner") { latestPopup()?.isShowing == true }

        latestPopup()!!.contentView.findViewById<View>(R.id.banner_close_button).performClick()

        waitFor("the banners to be cleared") {
            onPool { AppDatabase.getDatabase(activity).bannerNotificationDao().getCurrent() } == null
        }
        assertFalse(latestPopup()!!.isShowing)
    }

    @Test
    fun ratingPromptWaitsAWeekThenLaterWaitsAgain() {
        AppPreferences.setAppRatingStatus(AppRatingStatus.UNINITIALIZED)
        start()
        assertEquals(AppRatingStatus.SHOW_FIRST_TIME, AppPreferences.getAppRatingStatus())

        AppPreferences.setAppRatingDialogTimestamp(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
        val activity = start()
        ShadowLooper.idleMainLooper()
        val form = activity.supportFragmentManager.findFragmentByTag(AppRatingDialog.TAG) as AppRatingDialog.AppRatingDialogFragment
        (form.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(AppRatingStatus.SHOW_LATER, AppPreferences.getAppRatingStatus())
        assertTrue(System.currentTimeMillis() - AppPreferences.getAppRatingDialogTimestamp() < 60_000)
    }

    @Test
    fun fourStarsOrMoreLeadToThePlayStoreDialogAndNeverAgain() {
        AppPreferences.setAppRatingStatus(AppRatingStatus.SHOW_LATER)
        AppPreferences.setAppRatingDialogTimestamp(System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000)
        val activity = start()
        ShadowLooper.idleMainLooper()
        val form = activity.supportFragmentManager.findFragmentByTag(AppRatingDialog.TAG) as AppRatingDialog.AppRatingDialogFragment
        form.ratingBar.rating = 5f
        (form.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(AppRatingStatus.SHOW_NEVER, AppPreferences.getAppRatingStatus())
        val playStoreDialog = ShadowDialog.getLatestDialog() as AlertDialog
        playStoreDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper() // the dialog hands the click to its listener through the main looper
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith(activity.getString(R.string.google_play_deeplink_prefix)))
    }

    @Test
    fun fontSizeDialogMakesThePageTextLarger() {
        AppPreferences.setFontSize("100")
        val activity = start()
        FontSizeDialogFragment().show(activity.supportFragmentManager, "font_size")
        activity.supportFragmentManager.executePendingTransactions()
        val dialog = activity.supportFragmentManager.findFragmentByTag("font_size") as FontSizeDialogFragment

        dialog.requireView().findViewById<View>(R.id.font_size_up_image_view).performClick()

        assertTrue(AppPreferences.getFontSize()!!.toInt() > 100)
    }

    @Test
    fun darkModeChooserSetsTheNightMode() {
        val activity = start()
        app.util.DarkModeDialog.instance.showDarkModeDialog(activity)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog

        // the choice applies at once; idling would run the recreations AppCompat posts for every activity
        // still registered, those of earlier tests included
        shadowOf(chooser.listView).performItemClick(0)

        assertEquals("dark_mode_on", AppPreferences.getDarkModeCurrentSetting())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun magazineSheetShowsHalfOpenAndItsLinksOpenInTheArticleView() {
        val activity = start()
        activity.getWebViewController().setupHistory(activity, true)
        val sheet = activity.findViewById<LinearLayout>(R.id.magazine_sheet_layout)
        assertEquals(View.VISIBLE, sheet.visibility)
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.from(sheet).state)

        val magazineWebView = activity.findViewById<WebView>(R.id.magazine_webview)
        val link = UrlUtils.getHomeUrl() + "heft/ausgabe-1"
        shadowOf(magazineWebView).webViewClient.shouldOverrideUrlLoading(magazineWebView, link)
        ShadowLooper.idleMainLooper()

        assertEquals(link, shadowOf(activity.findViewById<WebView>(R.id.lower_level_webview)).lastLoadedUrl)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).state)
    }

    @Test
    fun fullscreenVideoCoversTheScreenAndKeepsItOn() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.top_level_webview_01)
        val video = View(activity)
        var hidden = false

        shadowOf(webView).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertTrue(video.parent === activity.window.decorView as FrameLayout)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        shadowOf(webView).webChromeClient.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
