package de.tordevo.android.app.spon.push.fcm

import de.tordevo.android.app.spon.application.MainApplication
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import push.preferences.PushPreferenceGroup
import subscriptions.SubscriptionListener

/**
 * Resumes the waiting coroutine with the default subscriptions once the
 * root preference group has been loaded, and clears the registered callback.
 */
class DefaultSubscriptionsListener(private val continuation: CancellableContinuation<String>) : SubscriptionListener {
    override fun onSubscriptionsRetrieved(root: PushPreferenceGroup?) {
        val theResult = MainApplication.getInstance().editorialRepository.enabledTokenString
        PushApiClient.callback = null
        continuation.resume(theResult)
    }
}
