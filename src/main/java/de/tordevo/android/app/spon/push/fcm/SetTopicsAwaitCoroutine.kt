package de.tordevo.android.app.spon.push.fcm

import kotlinx.coroutines.CoroutineScope

/** Replaces the topics of the given instance and reports whether the request succeeded. */
internal class SetTopicsAwaitCoroutine(
    private val instanceId: String?,
    private val tags: List<String>?
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        PushApiClient.postRequest(PushApiClient.RequestType.SET, instanceId, tags).success
}
