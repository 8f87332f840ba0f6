/*
 * Shows a downloaded publication's local HTML file in a web view, opening it at a saved page
 * anchor and vertical offset, and saves that position again whenever the screen pauses. On a fresh
 * start, onCreate calls initWebView, which builds the file URL from the intent extras, loads it
 * and, if a positive offset arrived, starts a one-shot timer that scrolls there 500 ms later.
 * onPause cancels any pending timer and then hands the anchor from the current URL and the current
 * scrollY to PublicationDownloader in a coroutine on the main dispatcher. When the activity is
 * recreated, the web view history and publication id come from the saved instance state instead,
 * and no URL is loaded and no scroll is scheduled.
 */
package de.tordevo.android.app.spon.offline_library.ui

import android.content.Intent
import android.content.res.AssetManager
import android.os.Bundle
import android.util.Log
import android.webkit.WebChromeClient
import app.preferences.AppPreferences
import base.BaseActivity
import com.google.android.material.color.MaterialColors
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.webview.MainContentWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util2.NightModeUtils
import app.util2.StringUtils
import offline.publication.PublicationDownloader
import webclient.OfflineWebViewClient
import java.util.Timer
import java.util.TimerTask

class OfflinePublicationReaderActivity : BaseActivity() {

    /**
     * Set by buildPublicationUrl or onRestoreInstanceState; saveReadingPosition does nothing while
     * it is null or empty.
     */
    private var publicationId: String? = null
    private var webView: MainContentWebView? = null
    /**
     * Holds at most one pending timer, because startScrollTimer cancels the previous one before
     * making a new one.
     */
    private var scrollTimer: Timer? = null
    /**
     * Coroutines launched here run on the main thread; saveReadingPosition is the only user.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Offset taken from the intent, applied once by restoreScrollPosition and then reset to 0; 0
     * means there is nothing to restore.
     */
    private var scrollPosition = 0

    private fun cancelScrollTimer() {
        scrollTimer?.cancel()
        scrollTimer = null
    }

    private fun buildPublicationUrl(): String {
        val intent = intent
        val extras = intent.extras
        val publicationIdKey = MainApplication.getInstance().offlinePublicationIdExtraKey
        val lastReadPageHashKey = MainApplication.getInstance().offlinePublicationLastReadPageHashExtraKey
        val lastReadingYPosKey = MainApplication.getInstance().offlinePublicationLastReadingYPosExtraKey

        if (null != extras
            && extras.containsKey(publicationIdKey)
            && !isLaunchedFromHistory
        ) {
            // The id is read as a Serializable extra and cast to String.
            publicationId = extras.getSerializable(publicationIdKey) as String
            val lastReadPageHash = extras.getString(lastReadPageHashKey)
            // getInt yields 0 when the key is absent, so no scroll gets scheduled.
            scrollPosition = extras.getInt(lastReadingYPosKey)

            val path = getExternalFilesDir(null)

            val hash = if (StringUtils.isNullOrEmpty(lastReadPageHash)) {
                ""
            } else {
                "#$lastReadPageHash"
            }

            return "file://${path}/offline_publications/$publicationId/publication.html$hash"
        }
        return "about:blank"
    }

    /**
     * True when the system relaunched the task from recents, where the old intent's extras are
     * ignored.
     */
    private val isLaunchedFromHistory: Boolean
        get() = ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                != 0)

    /**
     * Returns early when position saving is turned off or when the URL, its anchor or the
     * publication id is missing.
     */
    private fun saveReadingPosition() {
        if (!AppPreferences.isOfflinePublicationsReadingPositionEnabled()) {
            return
        }

        val url = webView!!.url
        if (StringUtils.isNullOrEmpty(url)) {
            return
        }
        if (!url!!.contains("#")) {
            return
        }

        // Takes the text after the first '#'; for ".../publication.html#p3#x" the saved hash is
        // "p3".
        val pageHash = url.split("#").toTypedArray()[1]
        if (StringUtils.isNullOrEmpty(pageHash)) {
            return
        }
        if (StringUtils.isNullOrEmpty(this.publicationId)) {
            return
        }

        // The offset is read here on the UI thread, so it reflects the moment of pausing, not the
        // moment the coroutine runs.
        val y = webView!!.scrollY

        // Failures from savePublication are logged and dropped, so pausing never fails because of
        // them.
        scope.launch {
            try {
                Log.d(TAG_LOGGING, "saving last reading position: $publicationId, $pageHash | $y")
                PublicationDownloader.savePublication(
                    publicationId!!,
                    pageHash,
                    y
                )
            } catch (e: Exception) {
                Log.e(TAG_LOGGING,
                    "Exception caught in OfflineLibraryActivity coroutine (update reading position): $e")
            }
        }
    }

    /**
     * Timer runs its task on its own background thread, which is why restoreScrollPosition posts
     * to the UI thread.
     */
    private fun startScrollTimer() {
        cancelScrollTimer()
        scrollTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Skips the scroll when the activity is already closing.
                    if (!isFinishing) {
                        restoreScrollPosition()
                    }
                }
            }, 500)
        }
    }

    private fun scheduleScrollIfNeeded() {
        if (scrollPosition > 0) {
            startScrollTimer()
        }
    }

    private fun initWebView(savedInstanceState: Bundle?) {
        webView = findViewById(R.id.offline_webview)
        webView!!.setBackgroundColor(MaterialColors.getColor(webView!!, R.attr.colorInvisible))
        // A bridge command whose first value equals the navigate-to-offline-library key closes
        // this screen.
        webView!!.androidBridgeLiveData.getCommandLiveData().observe(this){
            liveData -> run{
                if (liveData.first
                    == MainApplication.getInstance().navigateToOfflineLibraryExtraKey) {
                    finishScreen()
                }
            }
        }

        webView!!.webViewClient = OfflineWebViewClient()

        webView!!.setWebChromeClient(WebChromeClient())

        // Only on first creation; after recreation the page comes from the web view state restored
        // in onRestoreInstanceState.
        if (savedInstanceState == null) {
            val url = buildPublicationUrl()
            Log.d(TAG, "load offline url: $url")
            webView!!.loadUrl(url)
            scheduleScrollIfNeeded()
        }
    }

    /**
     * Runs on the UI thread because it is called from the timer thread, and view calls must happen
     * there.
     */
    private fun restoreScrollPosition() {
        runOnUiThread {
            webView!!.scrollTo(0, scrollPosition)
            scrollPosition = 0
        }
    }

    override fun getLayoutResId(): Int =
        R.layout.activity_offline_publication_reader

    /**
     * Back steps through the web view history first and leaves the screen only when there is
     * nothing to go back to.
     */
    override fun onBackNavigation() {
        if (webView != null && webView!!.canGoBack()) {
            webView!!.goBack()
            return
        }
        super.onBackNavigation()
    }

    override fun finishScreen() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initWebView(savedInstanceState)
        // Must come after initWebView, which assigns webView.
        NightModeUtils.applyToWebView(webView!!, MainApplication.getInstance())
    }

    override fun onPause() {
        super.onPause()
        // The timer is cancelled first so that a pending scroll does not move the page after the
        // position has been saved.
        cancelScrollTimer()
        saveReadingPosition()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (null != webView) {
            webView!!.restoreState(savedInstanceState)
        }
        if (savedInstanceState.containsKey(PUBLICATION_KEY)) {
            publicationId = savedInstanceState.getString(PUBLICATION_KEY)
        }
    }

    /**
     * The web view state and the id are stored so onRestoreInstanceState can rebuild the same page
     * under the same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (null != webView) {
            webView!!.saveState(outState)
        }
        outState.putString(PUBLICATION_KEY, publicationId)
    }

    override fun getAssets(): AssetManager? {
        return resources.assets
    }

    companion object {
        private const val PUBLICATION_KEY = "publicationId"
        private const val TAG = "offline_publication_tag"
        private const val TAG_LOGGING = "OfflinePublication"
    }
}
