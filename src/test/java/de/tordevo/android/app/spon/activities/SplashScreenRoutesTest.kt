package de.tordevo.android.app.spon.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webui.WebViewInstance
import java.net.URLEncoder

/**
 * The four launch routes of SplashScreenActivity: each ends in an intent for the main screen.
 * The classes are reached by name: until the launch path (MainApplication, IntentFactory and the
 * main screen) is in the build, these tests are skipped instead of breaking the test compile.
 */
@RunWith(RobolectricTestRunner::class)
class SplashScreenRoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainContent = "de.tordevo.android.app.spon.activities.MainContentActivity"
    private val deepLinkKey get() = app.packageName + ".EXTRA_KEY_DEEP_LINK_URL"

    private fun launch(intent: Intent): Intent {
        @Suppress("UNCHECKED_CAST")
        val splash = Class.forName("de.tordevo.android.app.spon.activities.SplashScreenActivity") as Class<Activity>
        intent.setClassName(app, splash.name)
        Robolectric.buildActivity(splash, intent).setup()
        val started = shadowOf(app).nextStartedActivity
        assertNotNull("no intent started", started)
        assertEquals(mainContent, started.component!!.className)
        return started
    }

    private fun setOnboardingSeen(seen: Boolean) {
        Class.forName("app.preferences.AppPreferences")
            .getMethod("setHasSeenOnboardingAppStart", Boolean::class.javaPrimitiveType).invoke(null, seen)
    }

    @Test
    fun deepLinkOpensTheLinkWithoutItsAmpSuffix() {
        val started = launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/verein/spielbericht-amp.html")))
        assertEquals("http://127.0.0.1:8080/verein/spielbericht.html", started.getStringExtra(deepLinkKey))
    }

    @Test
    fun alternativeSchemeLinkIsDecoded() {
        val link = "http://127.0.0.1:8080/magazin/ausgabe?id=7"
        val started = launch(Intent(Intent.ACTION_VIEW, Uri.parse("elffreunde://open/" + URLEncoder.encode(link, "UTF-8"))))
        assertEquals(link, started.getStringExtra(deepLinkKey))
    }

    @Test
    fun launcherShortcutOpensItsTab() {
        val started = launch(Intent(Intent.ACTION_VIEW).putExtra("target_webview_instance_number", 3))
        assertEquals(WebViewInstance.TOP_LEVEL_WEB_VIEW_03,
            started.getSerializableExtra(app.packageName + ".EXTRA_KEY_TARGET_WEBVIEW_INSTANCE"))
    }

    @Test
    fun launcherAfterOnboardingOpensTheMainScreenInANewTask() {
        setOnboardingSeen(true)
        val started = launch(Intent(Intent.ACTION_MAIN))
        assertEquals(null, started.getStringExtra(deepLinkKey))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            started.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun firstLaunchOpensTheWebOnboarding() {
        setOnboardingSeen(false)
        val started = launch(Intent(Intent.ACTION_MAIN))
        assertEquals("http://127.0.0.1:8080/onboarding/", started.getStringExtra(deepLinkKey))
    }

}
