package de.tordevo.android.app.spon.push.fcm

import badge.BadgeUtils
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.CoroutineScope

/** Applies the given badge count to the app icon. */
internal class SetBadgeCountCoroutine(private val count: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BadgeUtils.setBadgeCount(MainApplication.instance, count)
    }
}
