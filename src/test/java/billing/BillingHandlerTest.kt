package billing

import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import de.android.elffreunde.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import transition.ShareTextPayload
import webui.AndroidBridge

@RunWith(RobolectricTestRunner::class)
class BillingHandlerTest {
    private val paywall = PaywallFixture()
    private val controller = paywall.mainScreen()
    private val host: MainContentActivity = controller.get()
    private val handler = BillingHandler(host)

    @After
    fun tearDown() {
        handler.dispose()
        controller.destroy()
        paywall.server.stop()
    }

    /** A purchase as the store reports it after the purchase sheet; made here, in the test. */
    private fun paidPurchase(purchaseToken: String) = Purchase(
        """{"orderId":"GPA.1","packageName":"de.android.elffreunde","productId":"abo_monat","purchaseTime":1,""" +
            """"purchaseState":0,"purchaseToken":"$purchaseToken","acknowledged":false}""", "signature")

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun latestDialog(): Pair<String, String> {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        return title to dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    private fun Any.field(name: String): java.lang.reflect.Field =
        javaClass.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun purchaseFromThePageEndsUnpaidAndAPaidOneLeadsTheMainScreenToItsPage() {
        val page = host.findViewById<WebView>(R.id.top_level_webview_01)
        (shadowOf(page).getJavascriptInterface("androidBridge") as AndroidBridge).triggerInAppPurchase(
            """{"productId":"abo_monat","isSubscription":true,"targetUrl":"http://127.0.0.1:8080/danke"}""")
        val (title, message) = latestDialog()
        assertEquals(host.getString(R.string.billing_connection_error_title), title)
        assertTrue(message, message.endsWith("Fehlercode: ${BillingResponseCode.BILLING_UNAVAILABLE}"))
        assertFalse(PurchaseHolder.INSTANCE.hasPurchases())
        assertTrue(paywall.server.received("/").isEmpty())

        // what the store would answer after its purchase sheet (made here, in the test)
        val mainHandler = host.field("billingHandler").get(host) as BillingHandler
        mainHandler.field("redirectOnPurchaseUrl").set(mainHandler, ShareTextPayload("http://127.0.0.1:8080/danke"))
        mainHandler.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(paidPurchase("tok-1")))
        val article = shadowOf(host.findViewById<WebView>(R.id.lower_level_webview))
        paywall.waitFor { article.lastLoadedUrl?.startsWith("http://127.0.0.1:8080/danke") == true }

        val registered = paywall.routes.purchase("tok-1")
        assertEquals(listOf(registered.token), PurchaseHolder.INSTANCE.purchases.map { it.extraId })
        val cookieValue = android.util.Base64.encodeToString(registered.token.toByteArray(), android.util.Base64.NO_WRAP)
        assertEquals("plenigoTokens=$cookieValue", CookieManager.getInstance().getCookie(host.getString(R.string.cookie_domain)))
    }

    @Test
    fun purchaseRefusedByThePaywallGrantsNothingAndShowsTheGeneralError() {
        paywall.routes.refusePurchase("tok-2")
        handler.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(paidPurchase("tok-2")))
        paywall.waitFor { ShadowDialog.getLatestDialog() != null }

        val (title, message) = latestDialog()
        assertEquals(host.getString(R.string.billing_general_error_title), title)
        assertTrue(message, message.endsWith("Fehlercode: ${BillingResponseCode.ERROR}"))
        assertFalse(PurchaseHolder.INSTANCE.hasPurchases())
    }

    @Test
    fun storeErrorsShowTheirDialogButCancellingDoesNot() {
        handler.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowDialog.getLatestDialog())

        handler.onPurchasesUpdated(result(BillingResponseCode.ITEM_UNAVAILABLE), null)
        assertEquals(host.getString(R.string.billing_item_unavailable_error_title), latestDialog().first)
    }
}
