/*
 * Links a WebView to the IOMB measurement found in MeasurementRegistry. getBridgeName gives
 * BridgeBase the fixed name IOMbHybridBridge.
 */
package app.measurement;

import android.webkit.WebView;

import de.daltalix.lib.iomb.BridgeBase;
import de.daltalix.lib.iomb.IOMBMeasurement;
import de.daltalix.lib.iomb.MeasurementRegistry;
import de.daltalix.lib.iomb.measurements.Measurement;
import kotlin.jvm.internal.Intrinsics;

public final class IOMbWebBridge extends BridgeBase {
    /** The WebView the measurement was attached to, detached again by release(). */
    private WebView attachedWebView;

    @Override
    public String getBridgeName() {
        return "IOMbHybridBridge";
    }

    public final void attach(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Measurement measurement = MeasurementRegistry.findMeasurement(Measurement.Type.IOMB);
        // When no IOMB measurement is registered, attach does nothing. Call it only after that
        // measurement exists, or the WebView stays unlinked.
        if (measurement != null) {
            attachMeasurement(webView, (IOMBMeasurement) measurement);
            attachedWebView = webView;
        }
    }

    /** Unlinks the WebView from the measurement (when its screen is destroyed). */
    public final void release() {
        if (attachedWebView != null) {
            attachedWebView.removeJavascriptInterface(getBridgeName());
            attachedWebView = null;
        }
    }
}
