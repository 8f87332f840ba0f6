package billing

import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import app.premium.LinkAccountResultHolder
import app.util.UrlUtils
import de.android.elffreunde.R
import hosts.WebHost
import org.robolectric.Shadows.shadowOf
import stubserver.PaywallRoutes
import stubserver.StubServer
import transition.ShareTextPayload
import java.net.URI

/** The activity whose web view started a purchase: it records the URLs it is asked to load. */
class PurchaseTestHost : AppCompatActivity(), WebHost {
    val loadedUrls = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }

    override fun loadRedirectUrl(url: ShareTextPayload) {
        loadedUrls.add(url.url)
    }
}

/** The paywall stand-in on the port and path of the app's setting, and a start without held purchases. */
class PaywallFixture {
    val server: StubServer = StubServer.startFor(UrlUtils.getPlenigoAddUrl())
    val routes: PaywallRoutes = PaywallRoutes.register(server, URI.create(UrlUtils.getPlenigoAddUrl()).path)

    init {
        PurchaseHolder.INSTANCE.setPurchases(emptyList<PurchaseData>())
        PurchaseCookieManager.INSTANCE.setPurchases(emptyList<PurchaseData>())
        CookieManager.getInstance().removeAllCookies(null)
        LinkAccountResultHolder.INSTANCE.reset()
    }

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
