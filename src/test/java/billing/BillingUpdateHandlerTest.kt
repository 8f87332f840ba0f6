package billing

import android.content.Intent
import app.preferences.AppPreferences
import com.android.billingclient.api.BillingClient.BillingResponseCode
import de.tordevo.android.app.spon.activities.MainContentActivity
import de.tordevo.android.app.spon.activities.SplashScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BillingUpdateHandlerTest {
    private val paywall = PaywallFixture()

    @After
    fun tearDown() {
        paywall.server.stop()
    }

    @Test
    fun launchThroughTheSplashScreenResyncsOnceAndWithoutStoreHoldsNothing() {
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.setUpdateBillingTimestamp(1L)
        AppPreferences.setHasSeenOnboardingAppStart(true)
        Robolectric.buildActivity(SplashScreenActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val main = Robolectric.buildActivity(MainContentActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        main.recreate()
        paywall.waitFor { ShadowLog.getLogsForTag("In_App_Purchase_Logging").any { "BillingUpdateHandler::onBillingSetup" in it.msg } }
        main.destroy()

        val connects = ShadowLog.getLogsForTag("In_App_Purchase_Logging").map { it.msg }.filter { "BillingUpdateHandler::onBillingSetup" in it }
        assertEquals(listOf("BillingUpdateHandler::onBillingSetupFinished: ${BillingResponseCode.BILLING_UNAVAILABLE}"), connects)
        assertFalse(PurchaseHolder.INSTANCE.hasPurchases())
        assertTrue(paywall.server.received("/").isEmpty())
    }
}
