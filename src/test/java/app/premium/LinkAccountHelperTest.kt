package app.premium

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.work.testing.WorkManagerTestInitHelper
import de.android.elffreunde.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LinkAccountHelperTest {
    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
    }

    private val host = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()

    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginOfferedAfterThePurchaseOpensTheRedirectUrl() {
        LinkAccountHelper.INSTANCE.showStep01Dialog(host, "http://localhost:8080/cm/login")
        click(DialogInterface.BUTTON_NEGATIVE)
        click(DialogInterface.BUTTON_POSITIVE)
        val article = host.findViewById<WebView>(R.id.lower_level_webview)
        assertTrue(shadowOf(article).lastLoadedUrl.startsWith("http://localhost:8080/cm/login"))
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
