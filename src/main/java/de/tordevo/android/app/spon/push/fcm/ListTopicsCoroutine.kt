package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Requests the list of topics for the given instance. */
internal class ListTopicsCoroutine(private val instanceId: String?) : suspend (CoroutineScope) -> PushApiClient.RequestResult {
    override suspend fun invoke(scope: CoroutineScope): PushApiClient.RequestResult =
        PushApiClient.postRequest(PushApiClient.RequestType.LIST, instanceId)
}
