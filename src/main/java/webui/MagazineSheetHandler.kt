/*
 * Owns the magazine bottom sheet: its layout, its top shadow and an embedded WebView that shows
 * the issues list and is created lazily the first time the sheet is made visible. Views are looked
 * up once and cached, and the WebView gets a client whose LiveData of tapped links is forwarded to
 * the WebViewHost for opening. A measurement bridge is attached to the WebView at setup and
 * detached by release(). Visibility changes drive the sheet state and the shadow, while pause,
 * resume and reload calls act only on an existing WebView.
 */
package webui

import android.content.res.Configuration
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.util2.NightModeUtils
import app.measurement.IOMbWebBridge
import app.util.HomeUrls
import app.util.UrlUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.webview.MainContentWebView
import com.google.android.material.color.MaterialColors

/** manages the magazine sheet with its web content and the communication between the web content and the activity */
class MagazineSheetHandler {


    /**
     * The magazine sheet layout
     */
    private var sheetLayout: LinearLayout? = null

    /**
     * The web view that shows the magazine list.
     */
    private var webView: MainContentWebView? = null

    /**
     * The shadow at the top of the sheet
     */
    private var topShadow: View? = null
    /**
     * Created lazily and kept until release(); it is attached to the WebView during setup.
     */
    private var sheetHelper: IOMbWebBridge? = null

    /**
     * Requires webView to be set already, so it may only run after setupWebView has found the
     * view.
     */
    private fun initSheetHelper() {
        if (sheetHelper == null) {
            sheetHelper = IOMbWebBridge()
        }
        sheetHelper!!.attach(webView!!)
    }

    /**
     * Cached lookups; every public method that uses the layout calls this first, and the non-null
     * assertions elsewhere depend on these ids existing in the activity's layout.
     */
    private fun findViews(activity: AppCompatActivity) {
        if (this.sheetLayout == null) {
            this.sheetLayout = activity.findViewById<LinearLayout>(R.id.magazine_sheet_layout)
        }
        if (this.topShadow == null) {
            this.topShadow = activity.findViewById<View>(R.id.magazine_sheet_top_shadow)
        }
    }

    /**
     * The observer is tied to the activity's lifecycle, so links are forwarded only while the
     * activity is at least started and the observer is dropped when it is destroyed.
     */
    private fun createLinkHandler(activity: AppCompatActivity, magazineLoader: WebViewHost): MagazineSheetWebViewClient {
        val webViewClient = MagazineSheetWebViewClient()
        val liveData: LiveData<String> = webViewClient.liveData
        liveData.observe(
            activity,
            Observer { link ->
                Log.d(
                    "MagazineSheetHandler",
                    "new link pressed in magazine sheet webView: $link"
                )
                magazineLoader.openTargetUrl(activity, link)
            })

        return webViewClient
    }

    private fun setupWebView(activity: AppCompatActivity, magazineLoader: WebViewHost) {
        this.webView = activity.findViewById<MainContentWebView>(R.id.magazine_webview)
        webView!!.setWebViewClient(createLinkHandler(activity, magazineLoader))
        webView!!.setBackgroundColor(MaterialColors.getColor(webView!!, R.attr.colorBrightBackground))
        initSheetHelper()
        // The drawer URL is derived from the current home URL at setup time; later changes to the
        // home URL reach the sheet only through a reload.
        webView!!.loadUrl(HomeUrls.issuesDrawerUrl(UrlUtils.getHomeUrl()))
        NightModeUtils.applyWebViewSettings(webView!!, MainApplication.getInstance())
    }

    fun collapseSheet(activity: AppCompatActivity) {
        findViews(activity)
        // Only a visible sheet that is not already collapsed is scrolled to the top and collapsed.
        if (sheetLayout!!.visibility == View.VISIBLE) {
            if (BottomSheetBehavior.from(sheetLayout!!).getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                if (webView != null) {
                    webView!!.scrollTo(0, 0)
                }
                BottomSheetBehavior.from(sheetLayout!!).setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        }
    }

    /**
     * Returns -1 until findViews has run; afterwards returns the layout's current Y position.
     */
    fun getSheetTop(): Float {
        if (sheetLayout == null) {
            return -1f
        }

        return sheetLayout!!.getY()
    }

    fun release() {
        if (sheetHelper != null) {
            sheetHelper!!.release()
            sheetHelper = null
        }
    }

    /**
     * Pause and resume are skipped while the sheet is hidden, since setSheetVisible already paused
     * the WebView when hiding it.
     */
    fun pauseWebView() {
        if (sheetLayout != null && sheetLayout!!.visibility == View.VISIBLE && webView != null) {
            webView!!.onPause()
        }
    }

    fun resumeWebView() {
        if (sheetLayout != null && sheetLayout!!.visibility == View.VISIBLE && webView != null) {
            webView!!.onResume()
        }
    }

    fun reloadWebView() {
        if (webView != null) {
            webView!!.reload()
        }
    }

    /**
     * Only TOP_LEVEL_WEB_VIEW_03 triggers a reload of the sheet.
     */
    fun reloadIfTopLevel(webViewInstance: WebViewInstance) {
        if (webViewInstance == WebViewInstance.TOP_LEVEL_WEB_VIEW_03 && webView != null) {
            webView!!.reload()
        }
    }

    fun setSheetVisible(activity: AppCompatActivity, visible: Boolean, magazineLoader: WebViewHost) {
        findViews(activity)

        if (visible) {
            if (webView == null) {
                setupWebView(activity, magazineLoader)
            }
            webView!!.onResume()
            // The half-expanded state is applied only on a GONE to VISIBLE transition, so an
            // already shown sheet keeps its current position.
            val sheetWasInvisible = sheetLayout!!.visibility == View.GONE
            sheetLayout!!.setVisibility(View.VISIBLE)
            if (sheetWasInvisible) {
                BottomSheetBehavior.from(sheetLayout!!).setState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
        } else {
            if (webView != null) {
                webView!!.onPause()
            }
            sheetLayout!!.setVisibility(View.GONE)
            BottomSheetBehavior.from(sheetLayout!!).setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        updateShadowVisibility(activity)
    }

    fun updateShadowVisibility(activity: AppCompatActivity) {
        findViews(activity)
        // On tablets or in landscape the shadow is always hidden; otherwise it follows the sheet's
        // visibility.
        val isTabletBoolean = activity.getResources().getBoolean(R.bool.is_tablet)
        val isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE

        if (isTabletBoolean || isLandscape) {
            topShadow!!.setVisibility(View.GONE)
        } else {
            topShadow!!.setVisibility(if (sheetLayout!!.visibility == View.VISIBLE) View.VISIBLE else View.GONE)
        }
    }

    companion object
}
