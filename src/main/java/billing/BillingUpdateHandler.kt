package billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.billing.logging.BillingException
import errors.BillingError.BILLING_API_V5_NOT_SUPPORTED_ERROR
import errors.BillingError.BILLING_UPDATE_ACKNOWLEDGE_ERROR
import errors.BillingError.BILLING_UPDATE_CONNECTION_ERROR
import errors.BillingError.BILLING_UPDATE_QUERY_ONE_TIME_PURCHASES_ERROR
import errors.BillingError.BILLING_UPDATE_QUERY_SUBSCRIPTIONS_ERROR
import errors.BillingErrorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util2.StringUtils
import z1.a_2
import z1.b_2
import z1.d_2
import z1.f_2
import z1.g_2
import z1.h_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BillingUpdateHandler(activity: Activity) : g_2, b_2 {
    private val scope = CoroutineScope(Dispatchers.Main)
    private val billingClient = BillingClient.newBuilder(activity)
        .b()
        .c(this)
        .a()
    private var connected: Boolean = false

    fun dispose() {
        Log.d("In_App_Purchase_Logging", "dispose BillingUpdateHandler")
        connected = false
        billingClient.b()
        scope.cancel()
    }

    fun connect() {
        billingClient.j(object : d_2 {
            override fun a(billingResult: BillingResult) {
                Log.d(
                    "In_App_Purchase_Logging",
                    "BillingUpdateHandler::onBillingSetupFinished: ${billingResult.b()}"
                )
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                val subsPurchasesResult = queryPurchases(true)
                                val iapPurchasesResult = queryPurchases(false)

                                reportQueryErrors(
                                    subsPurchasesResult.first,
                                    iapPurchasesResult.first
                                )

                                val mergedPurchasesList = PurchaseMerger.mergePurchases(
                                    subsPurchasesResult.second,
                                    iapPurchasesResult.second
                                )

                                processPurchases(mergedPurchasesList)
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(
                                BillingException(StringUtils.prepareMessage("Exception caught in billing update coroutine: $e"))
                            )
                            Log.e(
                                "In_App_Purchase_Logging",
                                "Exception caught in BillingUpdateHandler coroutine: $e"
                            )
                        }
                    }
                } else {
                    BillingErrorLogger.logError(BILLING_UPDATE_CONNECTION_ERROR, 0)
                }
            }

            override fun b() {
                Log.d("In_App_Purchase_Logging", "BillingUpdateHandler::onBillingServiceDisconnected")
                connected = false
            }
        })
    }

    // acknowledge not yet acknowledged purchases
    private fun acknowledgePurchases(purchases: ArrayList<PurchaseData>) {
        for (purchase in purchases) {
            if (connected) {
                val token = purchase.purchaseToken!!
                val params =
                    a_2.b()
                        .b(token)
                        .a()

                billingClient.a(params, this)
            } else {
                BillingErrorLogger.logError(BILLING_UPDATE_CONNECTION_ERROR, 0)
                Log.e(
                    "In_App_Purchase_Logging",
                    "A purchased purchase couldn't be acknowledged, due to billing connection loss."
                )
            }
        }
    }

    // add purchases to Plenigo and collect all purchases that need to be acknowledged
    private suspend fun processPurchases(purchases: ArrayList<Purchase>) {
        val cookiePurchases = ArrayList<PurchaseData>()
        val purchasesForPlenigo = ArrayList<PurchaseData>()
        for (purchase in purchases) {
            if (purchase.d() == Purchase.PurchaseState.PURCHASED) {
                Log.d(
                    "In_App_Purchase_Logging",
                    "BillingUpdateHandler::handlePurchase - found purchased purchase: $purchase"
                )
                val tmpPurchase =
                    PurchaseData.fromPurchase(
                        purchase = purchase,
                        isSubscription = isFeatureSupported(true)
                    )
                val user = ServiceHandler().addPurchase(tmpPurchase)
                if (!StringUtils.isNullOrEmpty(user)) {
                    Log.d(
                        "In_App_Purchase_Logging",
                        "BillingUpdateHandler::handlePurchase - Purchase successfully added to Plenigo: $user"
                    )
                    tmpPurchase.extraId = user
                    cookiePurchases.add(tmpPurchase)
                    if (!purchase.h()) {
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
                    "BillingUpdateHandler::handlePurchase - found purchase with state != PURCHASED: ${purchase.d()}"
                )
            }
        }

        PurchaseHolder.setPurchases(cookiePurchases)
        PurchaseCookieManager.setPurchases(cookiePurchases)
        PurchaseCookieManager.syncCookie()
        acknowledgePurchases(purchasesForPlenigo)
    }

    override fun a(billingResult: BillingResult, list: MutableList<Purchase>?) {}

    override fun b(acknowledgeResult: BillingResult) {
        Log.d("In_App_Purchase_Logging", "acknowledgePurchase result: ${acknowledgeResult.b()} | ${acknowledgeResult.a()}")
        if (acknowledgeResult.b() != BillingClient.BillingResponseCode.OK) {
            BillingErrorLogger.logError(BILLING_UPDATE_ACKNOWLEDGE_ERROR, acknowledgeResult.b())
            Log.e(
                "In_App_Purchase_Logging",
                "A purchased purchase couldn't be acknowledged: ${acknowledgeResult.b()} , ${acknowledgeResult.a()}"
            )
        }
    }

    private fun isFeatureSupported(isCrucialParticularFunction: Boolean): Boolean {
        val api: BillingResult = billingClient.isFeatureSupported("fff")
        if (api.b() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
            && isCrucialParticularFunction
        ) {
            FirebaseCrashlytics.getInstance().recordException(
                BillingException(BILLING_API_V5_NOT_SUPPORTED_ERROR.errorMessage)
            )
        }
        return api.b() == BillingClient.BillingResponseCode.OK
    }

    private fun reportQueryErrors(subsPurchases: BillingResult, iapPurchases: BillingResult) {
        if (subsPurchases.b() != BillingClient.BillingResponseCode.OK) {
            BillingErrorLogger.logError(
                BILLING_UPDATE_QUERY_SUBSCRIPTIONS_ERROR,
                subsPurchases.b()
            )
        }
        if (iapPurchases.b() != BillingClient.BillingResponseCode.OK) {
            BillingErrorLogger.logError(
                BILLING_UPDATE_QUERY_ONE_TIME_PURCHASES_ERROR,
                iapPurchases.b()
            )
        }
    }

    private suspend fun queryPurchases(isSubscription: Boolean): Pair<BillingResult, List<Purchase>> {
        val isSubscriptionSupported = isFeatureSupported(true)
        val productType =
            if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

        // without the feature, fall back to the query that takes the product type directly
        return if (isSubscriptionSupported) queryPurchasesAsync(productType) else queryPurchaseHistory(
            productType
        )
    }

    private suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>> =
        suspendCoroutine { continuation ->
            billingClient.h(
                h_2.a().b(productType).a(),
                PurchasesQueryListener(continuation)
            )
        }

    private suspend fun queryPurchaseHistory(productType: String): Pair<BillingResult, List<Purchase>> =
        suspendCoroutine { continuation ->
            billingClient.g(
                productType,
                PurchaseHistoryListener(continuation)
            )
        }

    private class PurchasesQueryListener(
        private val continuation: Continuation<Pair<BillingResult, List<Purchase>>>
    ) :
        f_2 {
        override fun a(billingResult: BillingResult, purchases: MutableList<Purchase>) {
            continuation.resume(
                Pair(
                    billingResult,
                    purchases
                )
            )
        }
    }

    private class PurchaseHistoryListener(
        private val continuation: Continuation<Pair<BillingResult, List<Purchase>>>
    ) :
        f_2 {
        override fun a(billingResult: BillingResult, purchases: MutableList<Purchase>) {
            continuation.resume(
                Pair(
                    billingResult,
                    purchases
                )
            )
        }
    }
}
