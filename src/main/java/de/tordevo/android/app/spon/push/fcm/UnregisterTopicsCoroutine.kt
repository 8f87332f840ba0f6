/*
 * Runs a UREG request that carries tags, as a suspend function of a CoroutineScope.
 */
package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Unregisters the given topics for the given instance. */
internal class UnregisterTopicsCoroutine(
    private val instanceId: String?,
    private val tags: List<String>?
) : suspend (CoroutineScope) -> PushApiClient.RequestResult {
    /**
     * Unlike UnregisterTopicCoroutine, this also forwards the tag list, which may be null, to
     * postRequest.
     */
    override suspend fun invoke(scope: CoroutineScope): PushApiClient.RequestResult =
        PushApiClient.postRequest(PushApiClient.RequestType.UREG, instanceId, tags)
}
