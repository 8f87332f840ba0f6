/*
 * Builds a settings screen into settings_view in a fixed order: a version label, an optional
 * subscriptions link, the subclass's items, an optional developer settings link and a bottom
 * separator. Tapping the version label twelve times in quick succession opens a masked password
 * dialog. A matching entry sets a preference flag and appends the developer link. The
 * developerSettingsUnlocked flag keeps that link from being added twice.
 */
package app.ui.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.preferences.AppPreferences
import app.util.ButtonStyler
import app.util.ConfigKeys
import app.util.TouchAreaUtils
import de.android.elffreunde.R
import de.tordevo.android.app.spon.activities.DeveloperSettingsActivity
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.CustomRegularTextView
import billing.PurchaseHolder
import transition.IntentFactory
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import widget.CustomDeveloperLinkView

abstract class SettingsActivity : MediaBaseActivity() {

    /**
     * Called from buildSettings after the version and subscription rows, and before the developer
     * link and the bottom separator.
     */
    abstract fun addSettingsItems(layout: LinearLayout)

    private var versionView: TextView? = null
    /**
     * Tap timing state for the hidden unlock gesture on the version label.
     */
    private var lastTapTime: Long = 0
    private var tapCount = 0
    private var developerSettingsUnlocked = false
    /**
     * Found only after the bottom separator is inflated. It is hidden when the developer link is
     * appended later, because that path inflates its own bottom separator.
     */
    private var bottomPadding: View? = null

    override fun getLayoutResId() = R.layout.activity_native_settings

    private fun addDeveloperSettingsLink(layout: LinearLayout, addSeparator: Boolean) {
        // Makes repeated calls harmless: the first call wins and later calls return at once.
        if (developerSettingsUnlocked) return
        developerSettingsUnlocked = true
        val devSettingsView = CustomDeveloperLinkView(this)
        devSettingsView.setText(getString(R.string.developer_settings_link))
        devSettingsView.setOnClickListener { view ->
            if (AppPreferences.isPersonalizeDev() || AppPreferences.isPersonalizeIqdDev()) {
                IntentFactory.startActivityForClass(this, DeveloperSettingsActivity::class.java, null)
            }
        }
        layout.addView(devSettingsView)
        // When the link is added from the dialog after the screen is built, it lands below the old
        // bottom separator. The old spacer is therefore hidden and a new one is added beneath the
        // link.
        if (addSeparator) {
            bottomPadding?.visibility = View.GONE
            layoutInflater.inflate(R.layout.settings_separator_big_invisible_bottom, layout)
        }
    }

    private fun createVersionView(): TextView {
        versionView = CustomRegularTextView(this)
        val version = "${getString(R.string.app_version_label)} ${MainApplication.getInstance().appVersionName}"
        versionView!!.text = version
        versionView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val textColor = MaterialColors.getColor(versionView!!, R.attr.colorLeastBrightText)
        versionView!!.setTextColor(textColor)
        versionView!!.gravity = Gravity.END
        versionView!!.setPadding(0, 20, 0, 0)
        // The tap listener is attached only while isPersonalizeDev is false, so users who have
        // unlocked only isPersonalizeIqdDev can still open the dialog.
        if (!AppPreferences.isPersonalizeDev()) {
            versionView!!.setOnClickListener { view ->
                val currentTapTime = System.currentTimeMillis()

                // Taps less than 300 ms apart keep counting, and a longer gap restarts at 1. For
                // example, taps at 0, 200 and 400 ms give counts 1, 2 and 3, and the twelfth such
                // tap resets the count to 0 and shows the dialog.
                if (currentTapTime - lastTapTime < 300) {
                    tapCount++
                } else {
                    tapCount = 1
                }

                lastTapTime = currentTapTime

                if (tapCount == 12) {
                    tapCount = 0
                    showUnlockDialog()
                }
            }
        }
        return versionView as TextView
    }

    private fun buildSettings() {
        val layout = findViewById<LinearLayout>(R.id.settings_view)

        val createdVersionView = createVersionView()
        layout.addView(createdVersionView)
        // The label is small, so its touch area is widened to make the tap gesture easier to hit.
        TouchAreaUtils.increaseTouchArea(createdVersionView, 200, false, true)

        layoutInflater.inflate(R.layout.settings_separator_big_invisible, layout)

        // Google Play Subscriptions Link
        if (PurchaseHolder.INSTANCE.hasPurchases()) {
            val subscriptionsLink = CustomDeveloperLinkView(this)
            subscriptionsLink.setText(getString(R.string.google_play_subscriptions_link))
            subscriptionsLink.setOnClickListener { view ->
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions")
                    )
                )
            }
            layout.addView(subscriptionsLink)
            layoutInflater.inflate(R.layout.settings_separator_big_invisible, layout)
        }

        addSettingsItems(layout)

        // Users who unlocked earlier see the link at once. No extra separator is needed because
        // the bottom separator is inflated right after.
        if (AppPreferences.isPersonalizeDev() || AppPreferences.isPersonalizeIqdDev()) {
            addDeveloperSettingsLink(layout, false)
        }

        layoutInflater.inflate(R.layout.settings_separator_big_invisible_bottom, layout)
        bottomPadding = layout.findViewById(R.id.separator_bottom_padding)
    }

    /**
     * The dialog can be left only through its buttons. A non-matching entry changes nothing.
     */
    private fun showUnlockDialog() {
        val builder = AlertDialogBuilder(this)
        builder.setTitle("")

        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        builder.setView(FrameLayout(this).apply { setPadding(50, 50, 50, 50); addView(input) })
        input.setTextColor(MaterialColors.getColor(input, R.attr.colorDarkOnNeutralText))
        builder.setCancelable(false)

        builder.setPositiveButton(getString(R.string.developer_settings_input_button_positive)) { _, _ ->
            val enteredPassword = input.text.toString()

            when {
                // The secondKey match also removes the version-label tap listener. The firstKey
                // match leaves the listener in place.
                enteredPassword == ConfigKeys.secondKey -> {
                    AppPreferences.setPersonalizeDev(true)
                    versionView!!.setOnClickListener(null)
                    addDeveloperSettingsLink(findViewById(R.id.settings_view), true)
                }
                enteredPassword == ConfigKeys.firstKey -> {
                    AppPreferences.setPersonalizeIqdDev(true)
                    addDeveloperSettingsLink(findViewById(R.id.settings_view), true)
                }
            }
        }
        builder.setNegativeButton(getString(R.string.developer_settings_input_button_negative)) { dialog, _ ->
            dialog.cancel()
        }

        val alertDialog = builder.create()
        ButtonStyler.styleDialog(alertDialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildSettings()
    }
}
