/*
 * Stand-in for the IOMB measurement SDK (served by no registry): links a WebView to a measurement.
 * The page reaches it as window.<bridgeName> and tracks its events through trackEvent(json).
 */
package de.daltalix.lib.iomb

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView

abstract class BridgeBase {
   abstract fun getBridgeName(): String

   @SuppressLint("JavascriptInterface")
   fun attachMeasurement(webView: WebView, measurement: IOMBMeasurement) {
      webView.addJavascriptInterface(PageBridge(measurement), getBridgeName())
   }

   class PageBridge(private val measurement: IOMBMeasurement) {
      @JavascriptInterface
      fun trackEvent(event: String) {
         measurement.trackEvent(event)
      }
   }
}
