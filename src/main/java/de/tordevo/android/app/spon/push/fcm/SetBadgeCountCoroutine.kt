package de.tordevo.android.app.spon.push.fcm

import app.util.ToastHelper
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.CoroutineScope

/** Applies the given badge count to the app icon. */
internal class SetBadgeCountCoroutine(private val count: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ToastHelper.showShortToast(MainApplication.getInstance(), count)
    }
}
