package app.premium

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import billing.PurchaseTestHost
import de.android.elffreunde.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LinkAccountHelperTest {
    private val host = Robolectric.buildActivity(PurchaseTestHost::class.java).setup().get()

    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginOfferedAfterThePurchaseOpensTheRedirectUrl() {
        LinkAccountHelper.INSTANCE.showStep01Dialog(host, "http://localhost:8080/cm/login")
        click(DialogInterface.BUTTON_NEGATIVE)
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("http://localhost:8080/cm/login"), host.loadedUrls)
    }

    @Test
    fun failedLinkingOffersAMailToSupport() {
        LinkAccountHelper.INSTANCE.showFailedDialog(host)
        click(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("mailto", intent.data!!.scheme)
        assertTrue(intent.dataString!!.contains("&subject=" + Uri.encode(host.getString(R.string.premium_link_account_customer_mail_subject))))
    }
}
