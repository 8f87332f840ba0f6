package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Sends an unregister request for the given instance and reports whether it succeeded. */
internal class UnregisterTopicAwaitCoroutine(private val instanceId: String?) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        PushApiClient.postRequest(PushApiClient.RequestType.UREG, instanceId).success
}
