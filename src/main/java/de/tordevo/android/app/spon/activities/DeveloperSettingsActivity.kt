/*
 * Builds a developer settings screen at runtime by appending header, item, value, checkbox and
 * button views to one LinearLayout. Each view is wired to a handler that writes AppPreferences,
 * copies a value to the clipboard, clears cookies or opens a dialog. Every text-input dialog is
 * shown the same way: a show method builds an AlertDialog with an EditText, passes it to
 * ButtonStyler.styleDialog, sets margins on the field and raises the keyboard. Its positive button
 * hands the EditText to a matching confirm method, which normalises the text, stores or opens it
 * and schedules a delayed toast. Confirming a home or customer-management URL sets
 * restartRequired, the only state kept across calls. After that, back navigation finishes to the
 * main content, and the URL prompt passes the flag on when it opens a page.
 */
package de.tordevo.android.app.spon.activities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.util.ButtonStyler
import app.util.FeatureToggles
import app.util.ScreenUtils
import app.util.ToastHelper
import app.util.UrlUtils
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.CustomFontButton
import de.tordevo.android.app.spon.layout.SubtitledCheckBox
import de.tordevo.android.app.spon.push.fcm.PushTagManager
import app.util2.Diagnostics
import app.util2.FeatureFlags
import app.util2.StringUtils
import oa.SettingsHeaderView
import oa.SettingsItemView
import oa.SettingsValueView
import transition.IntentFactory
import base.BaseActivity
import com.google.android.material.color.MaterialColors
import app.preferences.AppPreferences

/**
 * getLayoutResId names the layout. buildSettingsViews and the delayed toasts both look up a
 * LinearLayout with id settings_view in it, so that layout must provide one.
 */
class DeveloperSettingsActivity : BaseActivity() {

    // Fuehrt unten in handleBackNavigation() zu einem manuellen Neustart der App, wenn eine Basisurl-Einstellung geaendert wurde
    private var restartRequired = false


    //
    // Einstellungsseite im Entwicklermenue
    //

    override fun getLayoutResId() = R.layout.activity_push_settings


    //
    // Lifecycle
    //

    override public fun handleBackNavigation() {
        // Basisurl wurde geaendert
        if (restartRequired) {
            // App-Neustart
            IntentFactory.finishToMainContent(this)

        } else {
            // Reached only while restartRequired is false. Nothing here ever resets the flag, so
            // once a URL dialog has been confirmed in this activity instance, every later back
            // press goes to IntentFactory.finishToMainContent instead.
            super.handleBackNavigation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // buildSettingsViews finds settings_view with findViewById, so it must run after
        // super.onCreate, once the content view is in place.
        buildSettingsViews()
    }

    /**
     * Lets notifyUrlChanged pick the configured default property and the toast text for a changed
     * URL. HOME uses home_url; CUSTOMER_MANAGEMENT uses customer_management_base_url.
     */
    private enum class UrlTarget {
        HOME, CUSTOMER_MANAGEMENT
    }


    //
    // Test-Push - Controller
    //

    private fun setTestPushEnabled(checkBox: SubtitledCheckBox, enabled: Boolean) {
        // Only the new checked state is forwarded. The checkbox's starting state comes from
        // AppPreferences.isSubscribeEthinkingTest in buildSettingsViews.
        PushTagManager.toggleTestTagSubscription(enabled)
    }


    //
    // FCM-Token - Controller
    //

    private fun copyFcmToken(token: String?, context: Activity, view: View) {
        // A null or empty token does nothing: no clip and no toast. The value view passes the raw
        // token, not the displayed placeholder, so tapping "<leer>" copies nothing.
        if (!StringUtils.isNullOrEmpty(token)) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is the app name followed by " FCM-Token"; the clip content is the
            // token itself.
            val clip = ClipData.newPlainText(getString(R.string.app_name) + " FCM-Token", token)
            clipboard.setPrimaryClip(clip)

            ToastHelper.showLongToast(context, R.string.dev_settings_fcm_token_clipboard)
        }
    }


    //
    // FIAM-ID - Controller
    //

    private fun copyFiamId(fiamId: String?, context: Activity, view: View) {
        // Same guard as copyFcmToken: an empty FIAM ID leaves the clipboard untouched and shows no
        // toast.
        if (!StringUtils.isNullOrEmpty(fiamId)) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(getString(R.string.app_name) + " FIAM-ID", fiamId)
            clipboard.setPrimaryClip(clip)

            ToastHelper.showLongToast(context, R.string.dev_settings_fiam_id_clipboard)
        }
    }


    //
    // Ueber SSL-Checkbox aendern - Controller
    //

    private fun onSslCheckChanged(context: Activity, checkBox: SubtitledCheckBox, enabled: Boolean) {
        // The preference is written on every toggle, in both directions.
        AppPreferences.setBaseFlagValue(enabled)

        // The toast appears only when switching on while FeatureToggles.isEnabled() returns false.
        // Switching off, or switching on while it returns true, is silent.
        if (enabled && !FeatureToggles.isEnabled()) {
            ToastHelper.showShortToast(context, R.string.dev_settings_ssl_checkbox_toast)
        }
    }


    //
    // Ueber WebView-Debugging-Checkbox aendern - Controller
    //

    private fun onWebViewDebuggingChanged(context: Activity, checkBox: SubtitledCheckBox, enabled: Boolean) {
        AppPreferences.setWebviewDebuggingEnabled(enabled)
        // Each toggle is confirmed with the matching on or off toast.
        ToastHelper.showShortToast(context, if (enabled) R.string.dev_settings_webview_debugging_toast_on else R.string.dev_settings_webview_debugging_toast_off)
    }

    private fun onCacheBusterChanged(checkBox: SubtitledCheckBox, enabled: Boolean) {
        // Stores the flag only. It shows no toast and does not touch restartRequired.
        AppPreferences.setDevCacheBusterEnabled(enabled)
    }

    //
    // Cookies loeschen - Action
    //

    private fun deleteCookies() {
        Diagnostics.clearCookies()
        // The toast uses the application instance rather than this activity as its context.
        ToastHelper.showLongToast(MainApplication.getInstance(), R.string.dev_settings_delete_cookies_toast)
    }


    //
    // Customer-Management Basisurl-Aenderung - Controller
    //

    private fun showCustomerManagementDialog() {
        // vorhande URL laden
        var oldBaseUrl = AppPreferences.getDevCmBaseUrl()
        // A null or empty stored override falls back to the configured
        // customer_management_base_url property, so the field is prefilled with the URL currently
        // in effect.
        oldBaseUrl = if (StringUtils.isNullOrEmpty(oldBaseUrl)) MainApplication.getInstance().getProperty("customer_management_base_url") else oldBaseUrl

        // Dialog mit Eingabefeld fuer neue URL vorbereiten
        val dialogBuilder = AlertDialogBuilder(this)
        dialogBuilder.setTitle(getString(R.string.dev_settings_cm_base_url_title))

        val input = EditText(this)
        // Plain text input; only the branch and version code dialogs restrict the keyboard to
        // digits.
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.setTextColor(MaterialColors.getColor(input, R.attr.colorDarkOnNeutralText))
        input.append(oldBaseUrl)
        dialogBuilder.setView(input)

        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // end the dialog.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(getString(R.string.developer_settings_input_button_positive)) {
            dialogInterface: DialogInterface, which: Int ->

            this.onCustomerManagementConfirmed(input, this, dialogInterface, which)
        }
        dialogBuilder.setNegativeButton(getString(R.string.developer_settings_input_button_negative)) {
            dialogInterface: DialogInterface, which: Int ->

            cancelCustomerManagementInput(dialogInterface, which)
        }
        // Eingabedialog anzeigen
        val builder = dialogBuilder.create()
        // create() only builds the dialog. Nothing here calls show(); ButtonStyler.styleDialog is
        // the only further call that receives it.
        ButtonStyler.styleDialog(builder)
        // Runs after styleDialog because setInputMargins needs the field to already carry
        // FrameLayout.LayoutParams.
        setInputMargins(input)

        // Tastatur sofort verfuegbar machen
        focusAndShowKeyboard(input)
    }

    //
    // Ende Menuewahl (OK, Eingabe uebernehmen)
    //

    private fun onCustomerManagementConfirmed(input: EditText, context: Activity, dialog: DialogInterface, id: Int) {
        var newBaseUrl = input.text.toString()

        // Eingabe abschliessender / hinzufuegen, wenn noetig
        if (!StringUtils.isNullOrEmpty(newBaseUrl) && !newBaseUrl.endsWith("/")) {
            newBaseUrl += "/"
        }

        // Einstellung speichern, damit die Aenderung nach dem App-Neustart aktiv ist
        AppPreferences.setDevCmBaseUrl(newBaseUrl)

        // Set before the toast is scheduled. From here on, back navigation restarts into the main
        // content instead of leaving normally.
        restartRequired = true

        // URL-Caches loeschen
        UrlUtils.clearCache()

        // Passing the possibly empty URL lets the toast show the configured default when the
        // override was cleared.
        notifyUrlChanged(UrlTarget.CUSTOMER_MANAGEMENT, newBaseUrl)
    }

    //
    // Ende Menuewahl (Abbrechen)
    //

    private fun cancelCustomerManagementInput(dialog: DialogInterface, id: Int) {
        // cancel() closes the dialog without touching any preference or restartRequired.
        dialog.cancel()
    }


    //
    // Angepasste Basisurl (mit Branch) - Controller- und Action-Funktionen
    //

    //
    // Branch-Nummer - Controller
    //

    private fun showBranchDialog() {
        // Dialog mit Eingabefeld fuer neuen Branch vorbereiten
        val dialogBuilder = AlertDialogBuilder(this)
        dialogBuilder.setTitle(getString(R.string.dev_settings_branch_title))

        val input = EditText(this)
        // Digits-only keyboard, because the text becomes the branch number substituted into the
        // URL schema.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setTextColor(MaterialColors.getColor(input, R.attr.colorDarkOnNeutralText))
        // The field starts empty; no stored branch is read back.
        dialogBuilder.setView(input)

        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(getString(R.string.developer_settings_input_button_positive)) {
            dialogInterface: DialogInterface, which: Int ->

            onBranchConfirmed(input, this, dialogInterface, which)
        }
        dialogBuilder.setNegativeButton(getString(R.string.developer_settings_input_button_negative)) {
            dialogInterface: DialogInterface, which: Int ->

            cancelBranchInput(dialogInterface, which)
        }
        // Eingabedialog anzeigen
        val builder = dialogBuilder.create()
        ButtonStyler.styleDialog(builder)
        setInputMargins(input)

        // Tastatur sofort verfuegbar machen
        focusAndShowKeyboard(input)
    }

    //
    // Ende Menuewahl (OK, Eingabe uebernehmen)
    //

    private fun onBranchConfirmed(input: EditText, context: Activity, dialog: DialogInterface, id: Int) {
        save@ run {
            val newBranch = input.text.toString()
            // An empty field becomes "0000"; any other text is used unchanged.
            val newHomeUrlWithBranch = if (StringUtils.isNullOrEmpty(newBranch)) {
                "0000"
            } else {
                newBranch
            }

            // Example: input "123" replaces every "%1s" in feature_branch_url_schema with "123".
            // Unlike the free URL dialog, no trailing slash is added. The result overwrites the
            // same dev home URL preference that the free URL dialog writes.
            val newBaseUrl = getString(R.string.feature_branch_url_schema).replace("%1s", newHomeUrlWithBranch)

            // Einstellung speichern
            AppPreferences.setDevHomeUrl(newBaseUrl)

            // URL-Caches loeschen
            UrlUtils.clearCache()

            // Same effect as a free home URL change: the next back press restarts into the main
            // content.
            restartRequired = true

            notifyUrlChanged(UrlTarget.HOME, newBaseUrl)
        }
    }

    //
    // Ende Menuewahl (Abbrechen)
    //

    private fun cancelBranchInput(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }


    //
    // Dialog fuer Auswahl zwischen direkter Basisurl-Aenderung und Feature-Branch
    //

    private fun showHomeUrlChoiceDialog() {
        val dialog = AlertDialogBuilder(this)
        dialog.setTitle(getString(R.string.dev_settings_home_url_title))

        dialog.setMessage(getString(R.string.dev_settings_home_url_input_decision_text))

        // Cancelable, unlike the input dialogs; dismissing it opens neither follow-up dialog.
        dialog.setCancelable(true)

        // Positive opens the free-text home URL dialog and negative opens the branch dialog. Both
        // end in AppPreferences.setDevHomeUrl.
        dialog.setPositiveButton(getString(R.string.dev_settings_home_url_input_decision_free)) {
            dialogInterface: DialogInterface, which: Int ->

            onHomeUrlFreeChosen(this, dialogInterface, which)
        }

        dialog.setNegativeButton(getString(R.string.dev_settings_home_url_input_decision_branch)) {
            dialogInterface: DialogInterface, which: Int ->

            onHomeUrlBranchChosen(this, dialogInterface, which)
        }

        val builder = dialog.create()
        ButtonStyler.styleDialog(builder)
    }

    private fun onHomeUrlFreeChosen(context: Activity, dialog: DialogInterface, id: Int) {
        showHomeUrlDialog()
    }

    private fun onHomeUrlBranchChosen(context: Activity, dialog: DialogInterface, id: Int) {
        showBranchDialog()
    }


    //
    // Basisurl-Aenderung - Controller
    //

    private fun showHomeUrlDialog() {
        // vorhande URL laden
        var oldBaseUrl = AppPreferences.getDevHomeUrl()
        // A null or empty override falls back to the configured home_url property, so the field
        // shows the URL currently in effect.
        oldBaseUrl = if (StringUtils.isNullOrEmpty(oldBaseUrl)) MainApplication.getInstance().getProperty("home_url") else oldBaseUrl

        // Dialog mit Eingabefeld fuer neue URL vorbereiten
        val dialogBuilder = AlertDialogBuilder(this)
        dialogBuilder.setTitle(getString(R.string.dev_settings_home_url_title))

        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.append(oldBaseUrl)
        input.setTextColor(MaterialColors.getColor(input, R.attr.colorDarkOnNeutralText))
        dialogBuilder.setView(input)

        // Like the other input dialogs, only the two buttons can close it.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(getString(R.string.developer_settings_input_button_positive)) {
            dialogInterface: DialogInterface, which: Int ->

            onHomeUrlConfirmed(input, this, dialogInterface, which)
        }
        dialogBuilder.setNegativeButton(getString(R.string.developer_settings_input_button_negative)) {
            dialogInterface: DialogInterface, which: Int ->

            cancelHomeUrlInput(dialogInterface, which)
        }
        // Eingabedialog anzeigen
        val builder = dialogBuilder.create()
        ButtonStyler.styleDialog(builder)
        setInputMargins(input)

        // Tastatur sofort verfuegbar machen
        focusAndShowKeyboard(input)
    }

    //
    // Ende Menuewahl (OK, Eingabe uebernehmen)
    //

    private fun onHomeUrlConfirmed(input: EditText, context: Activity, dialog: DialogInterface, id: Int) {
        var newBaseUrl = input.text.toString()

        // Eingabe abschliessender / hinzufuegen, wenn noetig
        if (!StringUtils.isNullOrEmpty(newBaseUrl) && !newBaseUrl.endsWith("/")) {
            newBaseUrl += "/"
        }

        // Einstellung speichern, damit die Aenderung nach dem App-Neustart aktiv ist
        AppPreferences.setDevHomeUrl(newBaseUrl)

        // URL-Caches loeschen
        UrlUtils.clearCache()

        // Makes handleBackNavigation restart into the main content.
        restartRequired = true

        notifyUrlChanged(UrlTarget.HOME, newBaseUrl)
    }

    //
    // Ende Menuewahl (Abbrechen)
    //

    private fun cancelHomeUrlInput(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }


    //
    // Hilfsfunktionen fuer Basisurl-Switch und Versionscode-Feld
    //

    //
    // Tastatur in Eingabefeld direkt nutzbar machen
    //

    private fun focusAndShowKeyboard(input: EditText) {
        // Focus is taken at once so the field is the target when the keyboard opens.
        input.requestFocus()

        val context = this
        // The keyboard request is posted 200 ms later through the field's own message queue,
        // giving the freshly built dialog time to appear before showSoftInput is called.
        input.postDelayed({ showKeyboard(context, input) }, 200L)
    }

    private fun showKeyboard(context: Activity, input: EditText) {
        val inputManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 make this an explicit request to show the keyboard for this field.
        inputManager.showSoftInput(input, 0)
    }


    //
    // Dialog zur Eingabe einer URL
    //

    private fun showUrlPromptDialog() {
        var preloadUrl = ""

        //  bei Entwickler-Override nicht die Preference lesen sondern die
        //  in der Konfiguration gespeichert URL verwenden
        if (FeatureFlags.isDebugBuild(MainApplication.getInstance()) && !StringUtils.isNullOrEmpty(preloadUrl)) {
            // Basisurl Konfiguration
        } else {
            // Basisurl aus den Entwickleroptionen oder aus der Standardkonfiguration laden
            preloadUrl = AppPreferences.getDevHomeUrl()
            // Without a dev override, the configured home_url property is used.
            preloadUrl = if (StringUtils.isNullOrEmpty(preloadUrl)) MainApplication.getInstance().getProperty("home_url") else preloadUrl
        }

        // Example: a home URL of "base/" preloads the field with "base/a-". The suffix is appended
        // after the fallback, so it follows whichever URL was chosen.
        preloadUrl += "a-"

        // Dialog mit Eingabefeld fuer URL vorbereiten
        val dialogBuilder = AlertDialogBuilder(this)
        dialogBuilder.setTitle(getString(R.string.dev_settings_url_prompt_input_title))

        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.append(preloadUrl)
        input.setTextColor(MaterialColors.getColor(input, R.attr.colorDarkOnNeutralText))
        dialogBuilder.setView(input)

        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(getString(R.string.developer_settings_input_button_positive)) {
            dialogInterface: DialogInterface, which: Int ->

            onUrlPromptConfirmed(input, this, dialogInterface, which)
        }
        dialogBuilder.setNegativeButton(getString(R.string.developer_settings_input_button_negative)) {
            dialogInterface: DialogInterface, which: Int ->

            cancelUrlPromptInput(dialogInterface, which)
        }
        // Eingabedialog anzeigen
        val builder = dialogBuilder.create()
        ButtonStyler.styleDialog(builder)
        setInputMargins(input)

        // Tastatur sofort verfuegbar machen
        focusAndShowKeyboard(input)
    }

    //
    // Ende Menuewahl (OK, Eingabe uebernehmen)
    //

    private fun onUrlPromptConfirmed(input: EditText, context: Activity, dialog: DialogInterface, id: Int) {
        val text = input.text.toString()

        // Text classified as a miscellaneous URL goes to IntentFactory.openUrl, but only if it has
        // a host or is a mailto link; otherwise a toast rejects it.
        if (UrlUtils.isMiscellaneousUrl(text)) {
            // Validierung der per Prompt uebergebenen URL
            if (!UrlUtils.hasHost(text) && !UrlUtils.isMailtoUrl(text)) {
                ToastHelper.showShortToast(this, R.string.dev_settings_url_prompt_toast_invalid_url)
            } else {
                IntentFactory.openUrl(text, this)
            }

        } else {
            // Any other text opens in the main content, with restartRequired passed along.
            IntentFactory.openInMainContent(text, context, restartRequired)
        }
    }

    //
    // Ende Menuewahl (Abbrechen)
    //

    private fun cancelUrlPromptInput(dialog: DialogInterface, id: Int) {
        // Closes the prompt without opening anything.
        dialog.cancel()
    }


    //
    // Benachrichtigung, wenn eine neue Basisurl eingestellt wird
    //

    private fun notifyUrlChanged(target: UrlTarget, url: String) {
        // Both values start empty or zero and are replaced by the branch for target. UrlTarget has
        // exactly these two values, so one branch always applies.
        var defaultUrl: String = ""
        var messageId = 0

        // je nach Art der Basisurl-Aenderung eine passende Benachrichtigung anzeigen
        if (target == UrlTarget.HOME) {
            defaultUrl = MainApplication.getInstance().getProperty("home_url")
            messageId = R.string.dev_settings_home_url_toast

        } else if (target == UrlTarget.CUSTOMER_MANAGEMENT) {
            defaultUrl = MainApplication.getInstance().getProperty("customer_management_base_url")
            messageId = R.string.dev_settings_cm_url_toast
        }

        // Copied into vals so the delayed lambda captures fixed values.
        val defaultUrlForToast = defaultUrl
        val messageIdForToast = messageId

        val context = this
        // Posted 200 ms later on the settings_view LinearLayout, so the toast appears after the
        // dialog's button handling has returned.
        findViewById<LinearLayout>(R.id.settings_view).postDelayed({ showUrlChangedToast(url, defaultUrlForToast, context, messageIdForToast) }, 200L)
    }

    private fun showUrlChangedToast(url: String, defaultUrlForToast: String, context: Activity, messageIdForToast: Int) {
        // An empty URL means the override was cleared, so the toast names the configured default.
        // Example: confirming an empty home URL field shows the home_url property in
        // dev_settings_home_url_toast.
        ToastHelper.showShortToast(context, messageIdForToast, if (StringUtils.isNullOrEmpty(url)) defaultUrlForToast else url)
    }


    //
    // Benutzerdefinierten Versionscode aenderung - Controller- und Action-Funktionen
    //

    //
    // Versionscode - Controller
    //

    private fun showVersionCodeDialog() {
        // vorhandenen Versionscode laden
        var versionCode = AppPreferences.getDevVersionCode()
        // A stored 0 stands for no override, as written by onVersionCodeConfirmed for empty or
        // unparsable input. The field is then prefilled with the app's own version code from
        // FeatureFlags.
        if (versionCode == 0) {
            versionCode = FeatureFlags.getVersionCode(MainApplication.getInstance())
        }

        // Dialog mit Eingabefeld fuer neuen Versionscode vorbereiten
        val dialogBuilder = AlertDialogBuilder(this)
        dialogBuilder.setTitle(getString(R.string.dev_settings_version_code))

        dialogBuilder.setMessage(R.string.dev_settings_version_code_dialog_warning)

        val input = EditText(this)
        // Digits-only keyboard; anything that still fails to parse is handled in
        // onVersionCodeConfirmed.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setTextColor(MaterialColors.getColor(input, R.attr.colorDarkOnNeutralText))
        // The prefill is always a number, either the stored override or the app's version code.
        input.append(Integer.toString(versionCode))
        dialogBuilder.setView(input)

        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(getString(R.string.developer_settings_input_button_positive)) {
            dialogInterface: DialogInterface, which: Int ->

            onVersionCodeConfirmed(input, this, dialogInterface, which)
        }
        dialogBuilder.setNegativeButton(getString(R.string.developer_settings_input_button_negative)) {
            dialogInterface: DialogInterface, which: Int ->

            cancelVersionCodeInput(dialogInterface, which)
        }
        // Eingabedialog anzeigen
        val builder = dialogBuilder.create()
        ButtonStyler.styleDialog(builder)
        setInputMargins(input)

        // Tastatur sofort verfuegbar machen
        focusAndShowKeyboard(input)
    }


    //
    // Ende Menuewahl (OK, Eingabe uebernehmen)
    //

    private fun onVersionCodeConfirmed(input: EditText, context: Activity, dialog: DialogInterface, id: Int) {
        // Versionscode auswerten
        var newVersionCode: String? = input.text.toString()

        // An empty field becomes "0", which is stored like an explicit 0 and reported as a reset.
        newVersionCode = if (StringUtils.isNullOrEmpty(newVersionCode)) "0" else newVersionCode

        var parsedVersionCode = 0

        // Example: "510" parses to 510. A value beyond Int range, such as "99999999999", throws
        // NumberFormatException, is logged and is stored as 0.
        try {
            // eingegebener String zu Integer-Zahl umformen
            parsedVersionCode = Integer.parseInt(newVersionCode!!)

        } catch (e: NumberFormatException) {
            Log.e("DeveloperSettings", "Error parsing developer version code from " + newVersionCode!!)
            // als Default 0 uebernehmen
            parsedVersionCode = 0
        }

        // Einstellung speichern
        AppPreferences.setDevVersionCode(parsedVersionCode)

        // Only chooses and schedules the toast; the value was already saved on the line above.
        applyVersionCode(parsedVersionCode)
    }

    //
    // Ende Menuewahl (Abbrechen)
    //

    private fun cancelVersionCodeInput(dialog: DialogInterface, id: Int) {
        // Closes the dialog and keeps the stored version code.
        dialog.cancel()
    }

    private fun applyVersionCode(versionCode: Int) {
        // Benachrichtigung ueber den neuen Versionscode anzeigen
        val defaultVersionCode = FeatureFlags.getVersionCode(MainApplication.getInstance())

        val context = this

        // Example with an app version code of 500: entering 510 shows the override toast with 510
        // and 500. Entering 500, 0 or an empty field shows the reset toast with 500. An entered
        // 500 still stays saved as 500.
        if (versionCode > 0 && versionCode != defaultVersionCode) {
            // Delayed by 200 ms on settings_view like the URL toasts.
            findViewById<LinearLayout>(R.id.settings_view).postDelayed({ showVersionCodeToast(context, versionCode, defaultVersionCode) }, 200L)

        } else {
            findViewById<LinearLayout>(R.id.settings_view).postDelayed({ showVersionCodeResetToast(context, defaultVersionCode) }, 200L)
        }
    }

    private fun showVersionCodeToast(context: Activity, versionCode: Int, defaultVersionCode: Int) {
        ToastHelper.showShortToast(context, R.string.dev_settings_version_code_toast, versionCode, defaultVersionCode)
    }

    private fun showVersionCodeResetToast(context: Activity, defaultVersionCode: Int) {
        ToastHelper.showShortToast(context, R.string.dev_settings_version_code_reset_toast, defaultVersionCode)
    }


    //
    // Abstande fuer Eingabefelder in Dialogen
    //

    private fun setInputMargins(input: EditText) {
        // The cast requires the field's layoutParams to already be FrameLayout.LayoutParams; null
        // or another params type makes it throw. That is why every caller runs this after the
        // dialog has been created and styled.
        val l_params = input.layoutParams as FrameLayout.LayoutParams
        // Margins are raw pixels (50 px each side), not dp-converted, so their visible size varies
        // with screen density.
        l_params.leftMargin = 50
        l_params.rightMargin = 50
        l_params.topMargin = 50
        l_params.bottomMargin = 50
        // Reassigning the params makes the view pick up the changed margins.
        input.layoutParams = l_params
    }


    //
    // Aufbau der Einstellungsoberflaeche
    //

    private fun buildSettingsViews() {
        // Every control is appended in order, so the sequence of addView and inflate calls is the
        // on-screen order. inflate with view as root attaches each separator directly.
        val view = findViewById<LinearLayout>(R.id.settings_view)

        // URL-Switch und Benutzerdefinierten Versionscode nur fuer Personalisierungsentwicklung anzeigen
        if (AppPreferences.isPersonalizeDev()) {
            val enableHomeUrlOverride = !FeatureFlags.isDebugBuild(MainApplication.getInstance()) || StringUtils.isNullOrEmpty("")
            val enableCustomerManagementUrlOverride = !FeatureFlags.isDebugBuild(MainApplication.getInstance()) || StringUtils.isNullOrEmpty("")

            val showConfiguredHomeUrl = (!FeatureFlags.isDebugBuild(MainApplication.getInstance()))

            // Controls hinzufuegen
            // Seiten-Header
            val overridesHeader = SettingsHeaderView(this)
            overridesHeader.text = getString(R.string.dev_settings_overrides_title)
            view.addView(overridesHeader)

            if (enableHomeUrlOverride) {
                // Switch von Basisurl

                // Knopf fuer manuelle Basisurl-Eingabe
                val changeBaseUrlItem = SettingsItemView(this)
                changeBaseUrlItem.text = getString(R.string.dev_settings_home_url_title)

                // Opens the choice dialog between a free URL and a branch number, not the URL
                // input directly.
                changeBaseUrlItem.setOnClickListener { v -> this.onHomeUrlItemClick(this, v) }

                view.addView(changeBaseUrlItem)

                layoutInflater.inflate(R.layout.dotted_line_separator, view)
            }

            if (enableCustomerManagementUrlOverride) {
                // Knopf fuer die Basisurl des Customer Management
                val changeCMBaseUrlItem = SettingsItemView(this)
                changeCMBaseUrlItem.text = getString(R.string.dev_settings_cm_base_url_title)

                // Goes straight to the customer-management input; there is no branch choice for
                // this URL.
                changeCMBaseUrlItem.setOnClickListener { v -> this.onCustomerManagementItemClick(this, v) }

                view.addView(changeCMBaseUrlItem)

                layoutInflater.inflate(R.layout.dotted_line_separator, view)
            }

            // Knopf fuer Benutzerdefinierten Versionscode
            val changeVersionCodeItem = SettingsItemView(this)
            changeVersionCodeItem.text = getString(R.string.dev_settings_version_code)
            // Added whenever the personalization block is shown, independent of the two URL flags
            // above.
            changeVersionCodeItem.setOnClickListener { v -> this.onVersionCodeItemClick(this, v) }
            view.addView(changeVersionCodeItem)

            layoutInflater.inflate(R.layout.settings_separator_big_invisible, view)

            // Knopf fuer Eingabe einer URL
            val urlPromptHeader = SettingsHeaderView(this)
            urlPromptHeader.text = getString(R.string.dev_settings_url_prompt_title)
            view.addView(urlPromptHeader)

            val urlPromptItem = SettingsItemView(this)
            urlPromptItem.text = getString(R.string.dev_settings_url_prompt_input_title)

            urlPromptItem.setOnClickListener { v -> this.onUrlPromptItemClick(this, v) }

            view.addView(urlPromptItem)
            layoutInflater.inflate(R.layout.settings_separator_big_invisible, view)

            //
            // Testpush-Abschnitt
            //

            val testPushHeader = SettingsHeaderView(this)
            testPushHeader.text = getString(R.string.dev_settings_test_push_title)
            view.addView(testPushHeader)

            val testPushCheckBox = SubtitledCheckBox(this)
            testPushCheckBox.setTitle(getString(R.string.dev_settings_test_push_checkbox_title))
            testPushCheckBox.setDescription(getString(R.string.dev_settings_test_push_checkbox_description))
            // The starting state is read from the preference; changes go through PushTagManager in
            // setTestPushEnabled.
            testPushCheckBox.setChecked(AppPreferences.isSubscribeEthinkingTest())
            testPushCheckBox.setCheckedChangeListener { checkBox, isChecked -> setTestPushEnabled(checkBox, isChecked) }
            view.addView(testPushCheckBox)

            layoutInflater.inflate(R.layout.settings_separator_big_invisible, view)


            //
            // Abschnitt mit dem FCM-Token
            //

            val tokenHeader = SettingsHeaderView(this)
            tokenHeader.text = getString(R.string.dev_settings_fcm_token)
            view.addView(tokenHeader)

            val tokenValue = SettingsValueView(this)
            val fcmToken = AppPreferences.getNewC2dmToken()
            // "<leer>" is only displayed. The click handler still receives the raw token, which
            // copyFcmToken ignores when empty.
            tokenValue.text = if (!StringUtils.isNullOrEmpty(fcmToken)) fcmToken else "<leer>"
            // The token is read once while building the screen; a token that changes later is not
            // reflected until the activity is rebuilt.
            tokenValue.setOnClickListener { v -> this.copyFcmToken(fcmToken, this, v) }
            view.addView(tokenValue)

            layoutInflater.inflate(R.layout.settings_separator_big_invisible, view)

            //
            // Abschnitt mit der FIAM-ID
            //

            val fiamIdHeader = SettingsHeaderView(this)
            fiamIdHeader.text = getString(R.string.dev_settings_fiam_id)
            view.addView(fiamIdHeader)

            val fiamIdValue = SettingsValueView(this)
            val fiamId = AppPreferences.getFirebaseInAppMessageId()
            // Same placeholder handling as the FCM token: display only, raw value passed to
            // copyFiamId.
            fiamIdValue.text = if (!StringUtils.isNullOrEmpty(fiamId)) fiamId else "<leer>"
            fiamIdValue.setOnClickListener { v -> this.copyFiamId(fiamId, this, v) }
            view.addView(fiamIdValue)

            layoutInflater.inflate(R.layout.settings_separator_big_invisible, view)
        }

        //
        // Abschnitte fuer Debug-Einstellungen
        //

        // Anzeige-Header
        val debuggingHeader = SettingsHeaderView(this)
        // Appended for every user, after the personalization block when that block is shown.
        debuggingHeader.text = getString(R.string.dev_settings_debugging_title)
        view.addView(debuggingHeader)


        //
        // Ueber SSL-Checkbox
        //

        val sslCheckBox = SubtitledCheckBox(this)
        sslCheckBox.setTitle(getString(R.string.dev_settings_ssl_checkbox_title))
        sslCheckBox.setDescription(getString(R.string.dev_settings_ssl_checkbox_description))
        // The starting state comes from AppPreferences.isBaseFlagEnabled, the same flag
        // onSslCheckChanged writes.
        sslCheckBox.setChecked(AppPreferences.isBaseFlagEnabled())

        // This reference is handed to the listeners below as their Activity argument.
        val context = this
        sslCheckBox.setCheckedChangeListener { checkBox, isChecked -> onSslCheckChanged(context, checkBox, isChecked) }

        view.addView(sslCheckBox)

        layoutInflater.inflate(R.layout.dotted_line_separator, view)

        val webViewDebuggingCheckbox = SubtitledCheckBox(this)
        webViewDebuggingCheckbox.setTitle(getString(R.string.dev_settings_webview_debugging_checkbox_title))
        webViewDebuggingCheckbox.setDescription(getString(R.string.dev_settings_webview_debugging_checkbox_description))
        // Shown checked in every debug build, even when the stored preference is off; toggling
        // still writes the preference.
        webViewDebuggingCheckbox.setChecked(FeatureFlags.isDebugBuild(MainApplication.getInstance()) || AppPreferences.isWebviewDebuggingEnabled())
        webViewDebuggingCheckbox.setCheckedChangeListener { checkBox, isChecked -> onWebViewDebuggingChanged(context, checkBox, isChecked) }
        view.addView(webViewDebuggingCheckbox)

        layoutInflater.inflate(R.layout.dotted_line_separator, view)

        val cacheBusterCheckBox = SubtitledCheckBox(this)
        cacheBusterCheckBox.setTitle(getString(R.string.dev_settings_cache_buster_checkbox_title))
        cacheBusterCheckBox.setDescription(getString(R.string.dev_settings_cache_buster_checkbox_description))
        // The starting state reads the same preference that onCacheBusterChanged writes.
        cacheBusterCheckBox.setChecked(AppPreferences.isDevCacheBusterEnabled())
        cacheBusterCheckBox.setCheckedChangeListener { checkBox, isChecked -> onCacheBusterChanged(checkBox, isChecked) }
        view.addView(cacheBusterCheckBox)

        layoutInflater.inflate(R.layout.settings_separator_big_invisible, view)

        // Cookies loeschen
        //

        val deleteCookiesHeader = SettingsHeaderView(this)
        deleteCookiesHeader.text = getString(R.string.dev_settings_delete_cookies_title)
        view.addView(deleteCookiesHeader)

        // Build a new button
        val deleteCookiesButton = CustomFontButton(this)

        // Button-Styling
        deleteCookiesButton.setTextColor(MaterialColors.getColor(deleteCookiesButton, R.attr.colorBrightButtonText))
        // Background drawable resolved against this activity's theme.
        deleteCookiesButton.background = ResourcesCompat.getDrawable(resources, R.drawable.custom_themed_button_background, theme)

        // 43 dp height and 17/11 dp side padding are converted to pixels for this screen through
        // ScreenUtils.dpToPx.
        deleteCookiesButton.setHeight(ScreenUtils.dpToPx(43f, this))

        val paddingLeft = ScreenUtils.dpToPx(17f, this)
        val paddingRight = ScreenUtils.dpToPx(11f, this)
        deleteCookiesButton.setPadding(paddingLeft, 0, paddingRight, 0)

        // Removing the state list animator drops the button's default press elevation animation.
        deleteCookiesButton.stateListAnimator = null

        deleteCookiesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Places the arrow drawable at the end (right) of the text.
        deleteCookiesButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_arrow_white, 0)

        // Pfeil im Button in der Textfarbe einfaerben
        if (FeatureFlags.isApi23OrLater()) {
            // Tinting runs only when FeatureFlags.isApi23OrLater() is true; otherwise the arrow
            // keeps its drawable's own colour.
            val color = TypedValue()
            // With resolveRefs true, resourceId holds the colour resource the theme assigns to
            // colorBrightButtonText, which getColorStateList then loads.
            theme.resolveAttribute(R.attr.colorBrightButtonText, color, true)

            val colorStateList = ContextCompat.getColorStateList(this, color.resourceId)
            TextViewCompat.setCompoundDrawableTintList(deleteCookiesButton, colorStateList)
        }

        deleteCookiesButton.compoundDrawablePadding = ScreenUtils.dpToPx(6f, this)

        deleteCookiesButton.isAllCaps = false

        // Button-Text
        deleteCookiesButton.text = getString(R.string.dev_settings_delete_cookies_button_text)

        // Button click handling
        deleteCookiesButton.setOnClickListener { view -> onDeleteCookiesClick(context, view) }

        // Zentrieren
        view.addView(deleteCookiesButton)

        // addView gave the button LinearLayout.LayoutParams, so this cast holds. WRAP_CONTENT
        // width with CENTER gravity centres the button instead of stretching it across the list.
        val button_params = deleteCookiesButton.layoutParams as LinearLayout.LayoutParams
        button_params.width = LinearLayout.LayoutParams.WRAP_CONTENT
        button_params.gravity = Gravity.CENTER

        layoutInflater.inflate(R.layout.settings_separator_big_invisible, view)
    }

    //
    // Klick-Handler der Menuepunkte
    //

    private fun onUrlPromptItemClick(context: Activity, view: View) {
        showUrlPromptDialog()
    }

    private fun onVersionCodeItemClick(context: Activity, view: View) {
        showVersionCodeDialog()
    }

    private fun onDeleteCookiesClick(context: Activity, view: View) {
        // Cookies are cleared only from the positive button. The negative button has no listener
        // and just closes the dialog.
        val deleteCookiesBuilder = AlertDialogBuilder(context)
                .setTitle(context.getString(R.string.dev_settings_delete_cookies_button_title))
                .setMessage(context.getString(R.string.dev_settings_delete_cookies_button_msg))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.dev_settings_delete_cookies_button_positive)) { dialogInterface, which ->
                    this.onDeleteCookiesConfirmed(context, dialogInterface, which)
                }
                .setNegativeButton(context.getString(R.string.dev_settings_delete_cookies_button_negative), null)

        val builder = deleteCookiesBuilder.create()
        // As with the input dialogs, styleDialog is the only call made on the created dialog.
        ButtonStyler.styleDialog(builder)
    }

    private fun onCustomerManagementItemClick(context: Activity, view: View) {
        showCustomerManagementDialog()
    }

    private fun onHomeUrlItemClick(context: Activity, view: View) {
        // Opens the free-or-branch choice first; the actual URL input follows from its buttons.
        showHomeUrlChoiceDialog()
    }

    //
    // Menueaktion wird nach Bestaetigung ausgefuehrt
    //

    private fun onDeleteCookiesConfirmed(context: Activity, dialog: DialogInterface, id: Int) {
        // Runs only after the user confirms in the dialog built by onDeleteCookiesClick.
        deleteCookies()
    }

    companion object
}
