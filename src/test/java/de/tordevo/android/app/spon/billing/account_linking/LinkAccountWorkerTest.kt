package de.tordevo.android.app.spon.billing.account_linking

import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import billing.PaywallFixture
import billing.PurchaseData
import billing.PurchaseHolder
import de.android.elffreunde.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A login on the main screen: the held purchases are linked at the paywall to that customer, the outcome is shown. */
@RunWith(RobolectricTestRunner::class)
class LinkAccountWorkerTest {
    private val paywall = PaywallFixture()

    @After
    fun stopServer() {
        paywall.server.stop()
    }

    @Test
    fun loginWithAPurchaseHeldLinksItAndShowsTheOutcome() {
        paywall.routes.addCustomer("customer-1")
        PurchaseHolder.INSTANCE.addPurchase(PurchaseData().apply {
            packageName = "de.android.elffreunde"; productId = "abo_monat"; purchaseToken = "tok-held"; extraId = "pw-held"
        })
        val host = paywall.mainScreen().get()
        val login = host.findViewById<WebView>(R.id.lower_level_webview)
        fun loginAndDialogTitle(token: String): String {
            val before = ShadowDialog.getLatestDialog()
            shadowOf(login).webViewClient.shouldOverrideUrlLoading(login, "nativeapp://closeafteraccesstoken?accessToken=$token")
            paywall.waitFor { ShadowDialog.getLatestDialog() !== before }
            return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        }

        assertEquals(host.getString(R.string.premium_link_account_success_dialog_title), loginAndDialogTitle("customer-1"))
        assertEquals("customer-1", paywall.routes.purchase("tok-held").customer)
        assertEquals(host.getString(R.string.premium_link_account_failed_dialog_step01_title), loginAndDialogTitle("customer-unknown"))
        assertEquals("customer-1", paywall.routes.purchase("tok-held").customer)
    }
}
