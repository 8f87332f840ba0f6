package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Replaces the topics of the given instance with the given ones. */
internal class SetTopicsCoroutine(
    private val instanceId: String?,
    private val tags: List<String>?
) : suspend (CoroutineScope) -> PushApiClient.RequestResult {
    override suspend fun invoke(scope: CoroutineScope): PushApiClient.RequestResult =
        PushApiClient.postRequest(PushApiClient.RequestType.SET, instanceId, tags)
}
