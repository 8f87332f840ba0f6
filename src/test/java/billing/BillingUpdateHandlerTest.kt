package billing

import android.os.Looper
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingUpdateHandlerTest {
    private val paywall = PaywallFixture()
    private val controller = Robolectric.buildActivity(PurchaseTestHost::class.java).setup()

    @After
    fun tearDown() {
        controller.destroy()
        paywall.server.stop()
    }

    @Test
    fun resyncWithoutStoreAnswersUnpaidAndChangesNothing() {
        val handler = BillingUpdateHandler(controller.get())
        handler.connect()
        shadowOf(Looper.getMainLooper()).idle()
        handler.dispose()

        assertFalse(PurchaseHolder.INSTANCE.hasPurchases())
        assertEquals(null, CookieManager.getInstance().getCookie("localhost"))
        assertTrue(paywall.server.received("/").isEmpty())
    }
}
