package app.measurement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.webkit.WebView;

import de.daltalix.lib.iomb.IOMb;
import de.daltalix.lib.iomb.MeasurementRegistry;
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IOMbWebBridgeTest {
    @Test
    public void bridgeIsAttachedOnceTheMeasurementIsStarted() throws Exception {
        // the SDK's registry is static: an earlier test's Application may have started the measurement
        java.lang.reflect.Field registered = MeasurementRegistry.class.getDeclaredField("measurements");
        registered.setAccessible(true);
        ((java.util.Map<?, ?>) registered.get(MeasurementRegistry.INSTANCE)).clear();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new IOMbWebBridge().attach(webView);
        assertNull(shadowOf(webView).getJavascriptInterface("IOMbHybridBridge"));

        IOMb.create(new IOMBSetup("https://iomb.invalid", "appoffer", null, null, false)).blockingGet();
        new IOMbWebBridge().attach(webView);
        assertNotNull(shadowOf(webView).getJavascriptInterface("IOMbHybridBridge"));
    }
}
