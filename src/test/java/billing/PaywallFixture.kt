package billing

import android.os.Looper
import android.webkit.CookieManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.premium.LinkAccountResultHolder
import app.util.UrlUtils
import de.tordevo.android.app.spon.activities.MainContentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.PaywallRoutes
import stubserver.StubServer
import java.net.URI

/** The paywall stand-in on the port and path of the app's setting, and a start without held purchases. */
class PaywallFixture {
    val server: StubServer = StubServer.startFor(UrlUtils.getPlenigoAddUrl())
    val routes: PaywallRoutes = PaywallRoutes.register(server, URI.create(UrlUtils.getPlenigoAddUrl()).path)

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        PurchaseHolder.INSTANCE.setPurchases(emptyList<PurchaseData>())
        PurchaseCookieManager.INSTANCE.setPurchases(emptyList<PurchaseData>())
        CookieManager.getInstance().removeAllCookies(null)
        LinkAccountResultHolder.INSTANCE.reset()
    }

    /** The main screen, started and shown. */
    fun mainScreen(): ActivityController<MainContentActivity> =
        Robolectric.buildActivity(MainContentActivity::class.java).setup()

    /** Runs the main looper until the condition holds (the purchase calls go to the server on IO threads). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
