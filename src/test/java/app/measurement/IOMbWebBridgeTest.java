package app.measurement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.webkit.WebView;

import de.daltalix.lib.iomb.IOMb;
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

// a plain Application until the manifest's MainApplication is in the build
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IOMbWebBridgeTest {
    @Test
    public void bridgeIsAttachedOnceTheMeasurementIsStarted() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new IOMbWebBridge().attach(webView);
        assertNull(shadowOf(webView).getJavascriptInterface("IOMbHybridBridge"));

        IOMb.create(new IOMBSetup("https://iomb.invalid", "appoffer", null, null, false)).blockingGet();
        new IOMbWebBridge().attach(webView);
        assertNotNull(shadowOf(webView).getJavascriptInterface("IOMbHybridBridge"));
    }
}
