package app.preferences

import android.content.Context
import de.tordevo.android.app.spon.application.MainApplication

/**
 * Stored values read one entry at a time (`Preferences.customer.get()`).
 */
object Preferences {

    /** The customer's "name=value" parameter, appended to the first load of the home page. */
    @JvmField
    val customer = Entry("customer_parameter")

    class Entry(private val key: String) {
        fun get(): String? = preferences().getString(key, null)

        fun set(value: String?) {
            preferences().edit().putString(key, value).apply()
        }
    }

    private fun preferences() = MainApplication.getInstance()
        .getSharedPreferences(MainApplication.getInstance().packageName + "_entries", Context.MODE_PRIVATE)
}
