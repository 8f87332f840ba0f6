/*
 * Presents the activity's default view-model factory as a function value.
 */
package de.tordevo.android.app.spon.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProviderE(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    /**
     * Each invoke reads the activity again.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
