/*
 * Sets up a WebView for main content: it enables JavaScript and DOM storage, extends the user
 * agent, exposes an AndroidBridge to page scripts and hands that bridge's dispatcher out as live
 * data. It also lets callers check whether the previous history entry is about:blank.
 */
package de.tordevo.android.app.spon.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import webui.AndroidBridge;
import webui.AndroidBridgeLiveData;

import de.android.elffreunde.R;

import kotlin.jvm.internal.Intrinsics;

import web.BaseWebView;

/**
 * Web view for the main content with the JavaScript bridge attached.
 */
public final class MainContentWebView  extends BaseWebView {
    /**
     * Created once per view and registered with the page in configureWebView;
     * getAndroidBridgeLiveData reads its dispatcher.
     */
    private AndroidBridge androidBridge = new AndroidBridge();

    public MainContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        configureWebView();
    }

    private final void configureWebView() {

        // In the layout editor all setup is skipped, so the view renders there without touching
        // WebView settings or the cookie manager.
        if (!isInEditMode()) {

            WebSettings webSettings = getSettings();
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
            webSettings.setDomStorageEnabled(true);

            // Keeps the platform's default user agent and appends the app recognition resource and
            // a fixed token, each after a space.
            String userAgent = getSettings().getUserAgentString() +
                    " " + getContext().getString(R.string.app_recognition) +
                    " 5.122092";

            getSettings().setUserAgentString(userAgent);

            // Page scripts reach the bridge as the global androidBridge, and only its
            // JavascriptInterface-annotated methods can be called from them.
            addJavascriptInterface(androidBridge, "androidBridge");

            setVerticalScrollBarEnabled(true);
            setHorizontalScrollBarEnabled(false);

            setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }
    /**
     * Determine whether the previous entry of the history is 'about:blank'.
     *
     * @return
     *     True, if there is a previous page and its URL is 'about:blank'.
     */
    public final boolean hasBlankPreviousPage() {

        WebBackForwardList backForwardList = copyBackForwardList();
        Intrinsics.checkNotNullExpressionValue(backForwardList, "copyBackForwardList(...)");

        int index = backForwardList.getCurrentIndex();

        boolean result = false;
        // Index 0 means there is no earlier entry, so the result stays false; index 2, for
        // example, checks the URL at index 1.
        if (index > 0) {
            result = "about:blank".equals(backForwardList.getItemAtIndex(index - 1).getUrl());
        }

        return result;
    }

    public final AndroidBridgeLiveData getAndroidBridgeLiveData() {
        return androidBridge.getDispatcher();
    }
}
