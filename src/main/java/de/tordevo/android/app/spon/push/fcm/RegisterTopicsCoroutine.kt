/*
 * Runs a REG request through PushApiClient as a suspend function of a CoroutineScope.
 */
package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Registers the given topics for the given instance. */
internal class RegisterTopicsCoroutine(
    private val instanceId: String?,
    private val tags: List<String>?
) : suspend (CoroutineScope) -> PushApiClient.RequestResult {
    /**
     * Passes the instance id and tags, either possibly null, and returns the RequestResult
     * unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): PushApiClient.RequestResult =
        PushApiClient.postRequest(PushApiClient.RequestType.REG, instanceId, tags)
}
