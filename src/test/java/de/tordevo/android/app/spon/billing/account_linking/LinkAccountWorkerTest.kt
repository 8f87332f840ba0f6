package de.tordevo.android.app.spon.billing.account_linking

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.preferences.AppPreferences
import app.premium.LinkAccountResult
import app.premium.LinkAccountResultHolder
import billing.PaywallFixture
import billing.PurchaseData
import billing.PurchaseHolder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** After the login: the held purchases are linked at the paywall to the customer whose token the app stored. */
@RunWith(RobolectricTestRunner::class)
class LinkAccountWorkerTest {
    private val paywall = PaywallFixture()
    private val held = PurchaseData().apply {
        packageName = "de.android.elffreunde"; productId = "abo_monat"; purchaseToken = "tok-held"; extraId = "pw-held"
    }

    @After
    fun stopServer() {
        paywall.server.stop()
    }

    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), LinkAccountWorker::class.java).build().doWork()
    }

    @Test
    fun purchasesAreLinkedToTheLoggedInCustomer() {
        paywall.routes.addCustomer("customer-1")
        AppPreferences.setBaseKeyValue("customer-1")
        PurchaseHolder.INSTANCE.setPurchases(listOf(held))

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(LinkAccountResult.SUCCESS, LinkAccountResultHolder.INSTANCE.result)
        assertEquals("customer-1", paywall.routes.purchase("tok-held").customer)
    }

    @Test
    fun linkingRefusedByThePaywallIsRecordedAsFailed() {
        AppPreferences.setBaseKeyValue("customer-unknown")
        PurchaseHolder.INSTANCE.setPurchases(listOf(held))

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(LinkAccountResult.ERROR, LinkAccountResultHolder.INSTANCE.result)
        assertEquals(null, paywall.routes.purchase("tok-held"))
    }
}
