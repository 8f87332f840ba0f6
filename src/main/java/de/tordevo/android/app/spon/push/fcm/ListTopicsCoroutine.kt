package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Requests the list of topics for the given instance. */
internal class ListTopicsCoroutine(private val instanceId: String?) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        PushApiClient.postRequest(PushApiClient.RequestType.LIST, instanceId)
}
