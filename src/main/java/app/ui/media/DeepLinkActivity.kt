/*
 * Entry activity that turns an incoming VIEW intent into a path string and passes it to the
 * subclass's openDeepLink. On API 23 and later it installs a splash screen whose keep condition is
 * always true, so the splash stays up while this activity is showing. Every launch resets the
 * billing timestamp preference to 0. When the activity restarts, it finishes to the main content
 * instead of handling the link again.
 */
package app.ui.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.preferences.AppPreferences
import app.util.UrlUtils
import de.android.elffreunde.R
import app.util2.FeatureFlags
import transition.IntentFactory
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

abstract class DeepLinkActivity : AppCompatActivity() {

    abstract fun openDeepLink(url: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to be called before super.onCreate, which is why this comes
        // first.
        val splashScreen = if (FeatureFlags.isApi23OrLater()) installSplashScreen() else null

        super.onCreate(savedInstanceState)

        splashScreen?.setKeepOnScreenCondition { true }

        AppPreferences.setUpdateBillingTimestamp(0L)

        openDeepLink(resolveDeepLink())
    }

    override fun onRestart() {
        super.onRestart()
        IntentFactory.finishToMainContent(this)
    }

    private fun resolveDeepLink(): String? {
        val intent = intent
        var deepLink: String? = null
        val intentAction = intent.action
        val intentData = intent.data

        // Only ACTION_VIEW intents with data produce a link. Anything else, and any path UrlUtils
        // marks as miscellaneous, reaches openDeepLink as null.
        if (Intent.ACTION_VIEW == intentAction && intentData != null) {
            val path = intentData.extractPath()

            if (!UrlUtils.isMiscellaneousUrl(path)) {
                // AMP suffixes are stripped. For example, "/a/b-amp.html" becomes "/a/b.html", and
                // "/a/b-amp" loses its last four characters to become "/a/b".
                deepLink = when {
                    path!!.endsWith("-amp.html") -> path.replace("-amp.html", ".html")
                    path.endsWith("-amp") -> path.substring(0, path.length - 4)
                    else -> path
                }
            }
        }

        return deepLink
    }

    private fun Uri.extractPath(): String? {
        var result: String? = null

        try {
            val alternativeLink = "${getString(R.string.deep_link_alternative_scheme)}://${getString(R.string.deep_link_alternative_host)}/"
            val uriString = this.toString()
            if (uriString.contains(alternativeLink)) {
                val regex = Regex(alternativeLink)
                val split = uriString.split(regex)
                val lastIndexOfNonEmpty = split.indexOfLast { it.isNotEmpty() }
                val arrayOf = split.subList(0, lastIndexOfNonEmpty + 1).toTypedArray()
                return URLDecoder.decode(arrayOf[1], StandardCharsets.UTF_8.name())
            }
            result = uriString
        } catch (ignore: Exception) { }

        return result
    }
}
