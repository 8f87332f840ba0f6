/*
 * Supplies the activity's view-model store through a no-argument function.
 */
package de.tordevo.android.app.spon.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProviderH(private val activity: ComponentActivity) : () -> ViewModelStore {
    /**
     * Looked up from the activity each time.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
