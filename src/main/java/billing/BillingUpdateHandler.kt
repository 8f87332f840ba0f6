/*
 * Keeps purchases in sync with the Play Billing library. After `connect` succeeds, it queries
 * subscriptions and then one-time purchases on the IO dispatcher. It reports any failed query,
 * merges the two lists and registers each completed purchase through `ServiceHandler`. Registered
 * purchases go to `PurchaseHolder` and `PurchaseCookieManager`, and those not yet acknowledged are
 * then acknowledged. The shared `connected` flag is set by the setup and disconnect callbacks and
 * by `dispose`, and it is checked before each acknowledgement. `dispose` ends the connection and
 * cancels any query still running.
 */
package billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.billing.logging.BillingException
import tracking.BillingEvent.BILLING_API_V5_NOT_SUPPORTED_ERROR
import tracking.BillingEvent.BILLING_UPDATE_ACKNOWLEDGE_ERROR
import tracking.BillingEvent.BILLING_UPDATE_CONNECTION_ERROR
import tracking.BillingEvent.BILLING_UPDATE_QUERY_ONE_TIME_PURCHASES_ERROR
import tracking.BillingEvent.BILLING_UPDATE_QUERY_SUBSCRIPTIONS_ERROR
import tracking.BillingTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util2.StringUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BillingUpdateHandler(activity: Activity) : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Coroutines start on Main, but the query and processing work is moved to IO inside
     * `withContext`; cancelling this scope stops that work.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Built with this instance as the purchases-updated listener, so `onPurchasesUpdated` receives
     * the client's purchase updates.
     */
    private val billingClient = BillingClient.newBuilder(activity)
        .enablePendingPurchases()
        .setListener(this)
        .build()
    /**
     * Set only by setup success, disconnect and `dispose`, so it reflects the last reported
     * connection state rather than a live check.
     */
    private var connected: Boolean = false

    /**
     * Clears the flag before ending the connection, so an acknowledgement loop still running sees
     * the loss and logs it instead of calling the ended client.
     */
    fun dispose() {
        Log.d("In_App_Purchase_Logging", "dispose BillingUpdateHandler")
        connected = false
        billingClient.endConnection()
        scope.cancel()
    }

    fun connect() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(
                    "In_App_Purchase_Logging",
                    "BillingUpdateHandler::onBillingSetupFinished: ${billingResult.responseCode}"
                )
                // Only an OK setup starts the query; any other code is tracked with a fixed code
                // of 0, not the actual response code.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                // Runs one query after the other: each call suspends until its
                                // listener resumes it, so one-time purchases are queried only
                                // after subscriptions return.
                                val subsPurchasesResult = queryPurchases(true)
                                val iapPurchasesResult = queryPurchases(false)

                                reportQueryErrors(
                                    subsPurchasesResult.first,
                                    iapPurchasesResult.first
                                )

                                // Each pair's second element is the purchase list; the merged
                                // `ArrayList` is the only input to processing.
                                val mergedPurchasesList = PurchaseMerger.INSTANCE.mergePurchases(
                                    subsPurchasesResult.second,
                                    iapPurchasesResult.second
                                )

                                processPurchases(mergedPurchasesList)
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(
                                BillingException(StringUtils.truncate("Exception caught in billing update coroutine: $e"))
                            )
                            Log.e(
                                "In_App_Purchase_Logging",
                                "Exception caught in BillingUpdateHandler coroutine: $e"
                            )
                        }
                    }
                } else {
                    BillingTracker.logError(BILLING_UPDATE_CONNECTION_ERROR, 0)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("In_App_Purchase_Logging", "BillingUpdateHandler::onBillingServiceDisconnected")
                connected = false
            }
        })
    }

    // acknowledge not yet acknowledged purchases
    private fun acknowledgePurchases(purchases: ArrayList<PurchaseData>) {
        // The flag is checked per purchase, so if the connection drops partway through, each
        // remaining purchase is tracked and logged separately.
        for (purchase in purchases) {
            if (connected) {
                val token = purchase.purchaseToken!!
                val params =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build()

                // Asynchronous; each call leads to one `onAcknowledgePurchaseResponse`, which gets
                // only the result and not the token, so failures can't be tied to a purchase.
                billingClient.acknowledgePurchase(params, this)
            } else {
                BillingTracker.logError(BILLING_UPDATE_CONNECTION_ERROR, 0)
                Log.e(
                    "In_App_Purchase_Logging",
                    "A purchased purchase couldn't be acknowledged, due to billing connection loss."
                )
            }
        }
    }

    // add purchases to Plenigo and collect all purchases that need to be acknowledged
    private suspend fun processPurchases(purchases: ArrayList<Purchase>) {
        // `cookiePurchases` gets every purchase that registered successfully.
        // `purchasesForPlenigo` gets only those that also still need acknowledging. For example,
        // with one pending purchase, one acknowledged and one unacknowledged purchased one, both
        // registered: the pending one is skipped, the first list holds two and the second holds
        // one.
        val cookiePurchases = ArrayList<PurchaseData>()
        val purchasesForPlenigo = ArrayList<PurchaseData>()
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                Log.d(
                    "In_App_Purchase_Logging",
                    "BillingUpdateHandler::handlePurchase - found purchased purchase: $purchase"
                )
                // The feature check runs again for each purchase; its OK result decides the
                // `useSkus` flag.
                val tmpPurchase =
                    PurchaseData.fromPurchase(
                        purchase = purchase,
                        useSkus = isFeatureSupported(true)
                    )
                // A null or empty result means registration failed, and the purchase is then left
                // out of both lists, so it is neither stored nor acknowledged.
                val user = ServiceHandler().addPurchase(tmpPurchase)
                if (!StringUtils.isNullOrEmpty(user)) {
                    Log.d(
                        "In_App_Purchase_Logging",
                        "BillingUpdateHandler::handlePurchase - Purchase successfully added to Plenigo: $user"
                    )
                    // `extraId` is set before the purchase enters the lists, so the holders
                    // receive it with the user value.
                    tmpPurchase.extraId = user
                    cookiePurchases.add(tmpPurchase)
                    if (!purchase.isAcknowledged) {
                        purchasesForPlenigo.add(tmpPurchase)
                    }
                } else {
                    Log.e(
                        "In_App_Purchase_Logging",
                        "BillingUpdateHandler::handlePurchase - Adding purchase to Plenigo failed!"
                    )
                }
            } else {
                Log.d(
                    "In_App_Purchase_Logging",
                    "BillingUpdateHandler::handlePurchase - found purchase with state != PURCHASED: ${purchase.purchaseState}"
                )
            }
        }

        // Called even when the list is empty, and always before acknowledging, so storage does not
        // wait on acknowledgement results.
        PurchaseHolder.INSTANCE.setPurchases(cookiePurchases)
        PurchaseCookieManager.INSTANCE.setPurchases(cookiePurchases)
        PurchaseCookieManager.INSTANCE.syncCookie()
        acknowledgePurchases(purchasesForPlenigo)
    }

    /**
     * Updates pushed by the client are ignored; purchases are only picked up by the query that
     * runs after `connect`.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {}

    override fun onAcknowledgePurchaseResponse(acknowledgeResult: BillingResult) {
        Log.d("In_App_Purchase_Logging", "acknowledgePurchase result: ${acknowledgeResult.responseCode} | ${acknowledgeResult.debugMessage}")
        // Unlike a connection failure, an acknowledgement failure is tracked with the real
        // response code.
        if (acknowledgeResult.responseCode != BillingClient.BillingResponseCode.OK) {
            BillingTracker.logError(BILLING_UPDATE_ACKNOWLEDGE_ERROR, acknowledgeResult.responseCode)
            Log.e(
                "In_App_Purchase_Logging",
                "A purchased purchase couldn't be acknowledged: ${acknowledgeResult.responseCode} , ${acknowledgeResult.debugMessage}"
            )
        }
    }

    /**
     * Returns true only for OK, so FEATURE_NOT_SUPPORTED and any error code both give false. The
     * crash report is recorded only for FEATURE_NOT_SUPPORTED and only when the flag is true,
     * which every caller here passes.
     */
    private fun isFeatureSupported(isCrucialParticularFunction: Boolean): Boolean {
        val api: BillingResult = billingClient.isFeatureSupported("fff")
        if (api.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
            && isCrucialParticularFunction
        ) {
            FirebaseCrashlytics.getInstance().recordException(
                BillingException(BILLING_API_V5_NOT_SUPPORTED_ERROR.message)
            )
        }
        return api.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * The two checks are independent, so both query types can be tracked in one run.
     */
    private fun reportQueryErrors(subsPurchases: BillingResult, iapPurchases: BillingResult) {
        if (subsPurchases.responseCode != BillingClient.BillingResponseCode.OK) {
            BillingTracker.logError(
                BILLING_UPDATE_QUERY_SUBSCRIPTIONS_ERROR,
                subsPurchases.responseCode
            )
        }
        if (iapPurchases.responseCode != BillingClient.BillingResponseCode.OK) {
            BillingTracker.logError(
                BILLING_UPDATE_QUERY_ONE_TIME_PURCHASES_ERROR,
                iapPurchases.responseCode
            )
        }
    }

    /**
     * `isSubscription` only chooses the product type; the same feature check picks the query form
     * for both types.
     */
    private suspend fun queryPurchases(isSubscription: Boolean): Pair<BillingResult, List<Purchase>> {
        val isSubscriptionSupported = isFeatureSupported(true)
        val productType =
            if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

        // without the feature, fall back to the query that takes the product type directly
        return if (isSubscriptionSupported) queryPurchasesAsync(productType) else queryPurchaseHistory(
            productType
        )
    }

    /**
     * `suspendCoroutine` turns the listener callback into a return value; the coroutine stays
     * suspended until the listener resumes it.
     */
    private suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>> =
        suspendCoroutine { continuation ->
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                PurchasesQueryListener(continuation)
            )
        }

    /**
     * Uses the `queryPurchasesAsync` overload that takes the product-type string instead of
     * `QueryPurchasesParams`.
     */
    private suspend fun queryPurchaseHistory(productType: String): Pair<BillingResult, List<Purchase>> =
        suspendCoroutine { continuation ->
            billingClient.queryPurchasesAsync(
                productType,
                PurchaseHistoryListener(continuation)
            )
        }

    /**
     * Passes the result and list back unchanged as a `Pair`, with the response code first, for
     * `reportQueryErrors`.
     */
    private class PurchasesQueryListener(
        private val continuation: Continuation<Pair<BillingResult, List<Purchase>>>
    ) :
        PurchasesResponseListener {
        override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
            continuation.resume(
                Pair(
                    billingResult,
                    purchases
                )
            )
        }
    }

    /**
     * Behaves the same as `PurchasesQueryListener`: it resumes the waiting coroutine once with the
     * result and list.
     */
    private class PurchaseHistoryListener(
        private val continuation: Continuation<Pair<BillingResult, List<Purchase>>>
    ) :
        PurchasesResponseListener {
        override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
            continuation.resume(
                Pair(
                    billingResult,
                    purchases
                )
            )
        }
    }
}
