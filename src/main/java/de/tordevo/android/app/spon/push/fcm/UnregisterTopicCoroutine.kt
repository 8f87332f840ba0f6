package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Sends an unregister request for the given instance without tags. */
internal class UnregisterTopicCoroutine(private val instanceId: String?) : suspend (CoroutineScope) -> PushApiClient.RequestResult {
    override suspend fun invoke(scope: CoroutineScope): PushApiClient.RequestResult =
        PushApiClient.postRequest(PushApiClient.RequestType.UREG, instanceId)
}
