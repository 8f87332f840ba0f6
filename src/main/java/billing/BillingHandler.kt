/*
 * Drives Google Play Billing purchases for the hosting activity. startInAppPurchase connects the
 * BillingClient when needed, then uses either the product-details API or the older SKU API,
 * depending on isBillingApiSupported, and launches a billing flow. Results come back in
 * onPurchasesUpdated. Each purchased item is registered through ServiceHandler in a coroutine, and
 * the returned token is stored in PurchaseHolder and PurchaseCookieManager before acknowledging
 * and redirecting. An ITEM_ALREADY_OWNED result triggers a restore that merges owned subscriptions
 * and one-time products and replaces the stored purchases. billingReady tracks the connection, the
 * two redirect payloads are consumed once per redirect, and dispose ends both the client and the
 * coroutine scope.
 */
package billing

import android.app.Activity
import android.util.Log
import androidx.core.text.HtmlCompat
import app.preferences.AppPreferences
import app.util.ButtonStyler
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.billing.logging.BillingException
import hosts.NavigationHost
import hosts.WebHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import transition.ShareTextPayload
import tracking.BillingEvent
import tracking.BillingTracker
import app.util2.StringUtils
import webui.InAppPurchaseRequest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Tag shared by every Log call in this class, so all billing traces can be filtered together.
 */
private const val LOG_TAG = "In_App_Purchase_Logging"

/**
 * Registered as the client's PurchasesUpdatedListener, so every flow launched here reports back
 * through onPurchasesUpdated. The constructor activity launches flows and serves as the fallback
 * host for dialogs.
 */
class BillingHandler(private var activity: Activity): PurchasesUpdatedListener {

    /**
     * setListener(this) ties purchase results to this instance. Pending purchases are enabled, but
     * handlePurchase and processPurchases act only on the PURCHASED state.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .enablePendingPurchases()
        .setListener(this)
        .build()
    /**
     * Set true only by a successful onBillingSetupFinished, and set false on disconnect and in
     * dispose. Only startInAppPurchase reconnects when it is false; restorePurchases and both
     * upgrade paths just track CONNECTION_ERROR.
     */
    private var billingReady = false
    /**
     * Main-dispatcher scope for purchase handling and restores; dispose cancels it, which stops
     * any coroutine still running.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Both payloads are set together once a matching product is found. Both are cleared together
     * by whichever redirect runs first, so a second redirect without a new lookup finds null.
     */
    private var redirectOnPurchaseUrl: ShareTextPayload? = null
    private var redirectOnRefreshUrl: ShareTextPayload? = null

    /**
         * Restores purchases in a background coroutine if the billing client is ready,
         * otherwise logs a connection error.
         */
        private fun restorePurchases() {

            if (billingReady) {
                // The coroutine starts on Main and moves the query work to IO;
                // restorePurchasesBlock switches back to Main for processPurchases.
                coroutineScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            restorePurchasesBlock(this@BillingHandler)
                        }
                    } catch (e : Exception) {
                        val msg = "Exception caught in billing coroutine: $e"
                        FirebaseCrashlytics.getInstance().recordException(BillingException(StringUtils.truncate(msg)))
                        Log.e(LOG_TAG, "Exception caught in BillingHandler coroutine: $e" )
                    }
                }
            } else {
                // Response code 0 is passed because no BillingResult exists when the client was
                // never connected.
                BillingTracker.logError(BillingEvent.CONNECTION_ERROR, 0)
            }

        }

    /**
     * Queries the owned purchases of the given type, using the product based API when it is supported.
     */
    private suspend fun queryGooglePlayPurchases(isSubscription: Boolean): List<Purchase> {
        val productType = if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        // The feature check runs on every call with logging enabled, so an unsupported client
        // records a Crashlytics exception each time purchases are queried.
        return when (isBillingApiSupported(true)) {
            true -> queryPurchasesByProductType(productType)
            else -> queryPurchasesBySkuType(productType)
        }
    }


    /**
     * Queries existing purchases asynchronously by SKU type and returns them as a list.
     * @return List containing the purchases for the current app and user.
     */
    private suspend fun queryPurchasesBySkuType(skuType: String): List<Purchase> {
        // suspendCoroutine turns the callback into a suspend result. The BillingResult is ignored
        // and only the purchase list is returned, so a failed query looks like whatever list the
        // callback supplies.
        return suspendCoroutine { continuation ->

            billingClient.queryPurchasesAsync(skuType) { _, purchases ->
                continuation.resume(purchases)
            }
            } }

    /**
     * Queries existing purchases asynchronously and returns the result as a list of purchases.
     * @return Returns the list of purchases.
     */
    private suspend fun queryPurchasesByProductType(productType: String): List<Purchase> {

        // Same bridge as the SKU variant but built with QueryPurchasesParams; the response code is
        // likewise discarded.
        return suspendCoroutine { continuation ->

            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build()) { _, purchases ->
                continuation.resume(purchases)
            }

        }

    }

    /**
     * Checks whether the billing client supports product details queries.
     * @param logIfUnsupported	Reports to Crashlytics when the feature is not supported.
     * @return True if billing api is supported, false otherwise.
     */
    private fun isBillingApiSupported(
        logIfUnsupported: Boolean = true): Boolean {

        // "fff" is the product details feature
        val billingResponse: Int = billingClient.isFeatureSupported("fff").responseCode
        // Only FEATURE_NOT_SUPPORTED is recorded, and only when asked. Other non-OK codes, such as
        // a disconnected client, go unrecorded but still make the method return false.
        if (billingResponse == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED && logIfUnsupported) {
            val msg = BillingEvent.BILLING_API_V5_NOT_SUPPORTED_ERROR.message
            FirebaseCrashlytics.getInstance().recordException(BillingException(msg))
        }
        // Only OK counts as supported, so any other response sends callers down the SKU-based
        // paths.
        return billingResponse == BillingClient.BillingResponseCode.OK
    }

    /**
     * Public entry point. A connected client goes straight to the flow; otherwise the connection
     * is opened first and the flow starts from its setup callback.
     */
    fun startInAppPurchase(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: ShareTextPayload, redirectOnRefreshUrl: ShareTextPayload) {
        if (billingReady) {
            startPurchaseFlow(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
        } else {
            connectAndStartPurchase(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
        }
    }

    /**
     * The listener starts the flow only on an OK setup. A failure is tracked with the product id
     * and shown as a dialog. A later disconnect only clears billingReady and does not retry.
     */
    private fun connectAndStartPurchase(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: ShareTextPayload, redirectOnRefreshUrl: ShareTextPayload) {
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(LOG_TAG, "BillingHandler::onBillingSetupFinished: " + billingResult.responseCode)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingReady = true
                    startPurchaseFlow(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
                } else {
                    BillingTracker.logErrorWithProduct(BillingEvent.CONNECTION_ERROR, billingResult.responseCode, inAppPurchaseRequest.productId)
                    showErrorDialog(billingResult.responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(LOG_TAG, "BillingHandler::onBillingServiceDisconnected")
                billingReady = false
            }
        })
    }

    /**
     * In SKU mode a base plan or offer cannot be applied. Example: basePlanId "x" with offerId
     * null shows the not-supported dialog, while both null or empty go straight to
     * querySkuDetails.
     */
    private fun startPurchaseFlow(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: ShareTextPayload, redirectOnRefreshUrl: ShareTextPayload) {
        if (isBillingApiSupported(true)) {
            queryInAppProducts(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
        } else {
            if (inAppPurchaseRequest.basePlanId.isNullOrEmpty() && inAppPurchaseRequest.offerId.isNullOrEmpty()) {
                querySkuDetails(inAppPurchaseRequest.productId, productIdsToUpgradeFrom, inAppPurchaseRequest.isSubscription, redirectOnPurchaseUrl, redirectOnRefreshUrl)
            } else {
                showOfferTokenNotSupportedDialog(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
            }
        }
    }

    /**
     * Asks for details of exactly one product, typed SUBS or INAPP from isSubscription; the match
     * is then picked by id in the callback.
     */
    private fun queryInAppProducts(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: ShareTextPayload, redirectOnRefreshUrl: ShareTextPayload) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
        listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(inAppPurchaseRequest.productId)
                        .setProductType(if (inAppPurchaseRequest.isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                        .build())
                ).build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            Log.d(LOG_TAG, "BillingHandler::queryProductDetails - billingResult: " + billingResult.responseCode + ", " + billingResult.debugMessage)
            // A non-OK result is tracked with the requested product id and reported to the user
            // through showErrorDialog.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                BillingTracker.logErrorWithProduct(BillingEvent.QUERY_PRODUCT_ERROR, billingResult.responseCode, inAppPurchaseRequest.productId)
                showErrorDialog(billingResult.responseCode)
            }
            for (productDetails in productDetailsList) {
                // Only details whose id equals the requested id are used. The redirect payloads
                // are stored here, so they belong to the flow about to launch.
                if (productDetails.productId == inAppPurchaseRequest.productId) {
                    this.redirectOnPurchaseUrl = redirectOnPurchaseUrl
                    this.redirectOnRefreshUrl = redirectOnRefreshUrl
                    Log.d(LOG_TAG, "BillingHandler::found productDetails: $productDetails")
                    // The upgrade path needs both a subscription and a non-empty upgrade-from
                    // list; one-time products ignore the list.
                    if (productIdsToUpgradeFrom.isNotEmpty() && inAppPurchaseRequest.isSubscription) {
                        upgradeSubscription(productDetails, productIdsToUpgradeFrom, inAppPurchaseRequest.basePlanId, inAppPurchaseRequest.offerId)
                    } else {
                        purchaseWithOfferToken(productDetails, inAppPurchaseRequest.basePlanId, inAppPurchaseRequest.offerId)
                    }
                }
            }
        }
    }

    /**
     * Legacy counterpart of queryInAppProducts: a one-entry SKU list typed from the subscription
     * flag, matched by sku in the callback.
     */
    private fun querySkuDetails(productId: String, productIdsToUpgradeFrom: ArrayList<String>, subscription: Boolean, redirectOnPurchaseUrl: ShareTextPayload, redirectOnRefreshUrl: ShareTextPayload) {
        val skuList = ArrayList<String>()
        skuList.add(productId)
        val params = SkuDetailsParams.newBuilder()
        val skuType = if (subscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        params.setSkusList(skuList).setType(skuType)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            Log.d(LOG_TAG, "BillingHandler::querySkuDetails - billingResult: " + billingResult.responseCode + ", " + billingResult.debugMessage)
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                BillingTracker.logErrorWithProduct(BillingEvent.QUERY_SKU_ERROR, billingResult.responseCode, productId)
                showErrorDialog(billingResult.responseCode)
            }
            // The legacy callback's list may be null; in that case nothing is launched and no
            // payloads are stored.
            skuDetailsList?.let {
                for (skuDetails in skuDetailsList) {
                    if (productId == skuDetails.sku) {
                        this.redirectOnPurchaseUrl = redirectOnPurchaseUrl
                        this.redirectOnRefreshUrl = redirectOnRefreshUrl
                        Log.d(LOG_TAG, "BillingHandler::found skuDetails: $skuDetails")
                        if (productIdsToUpgradeFrom.isNotEmpty() && subscription) {
                            upgradeSkuSubscription(skuDetails, productIdsToUpgradeFrom)
                        } else {
                            launchSkuPurchase(skuDetails)
                        }
                    }
                }

            }
        }
    }

    /**
     * Legacy flow parameters carry only the SkuDetails, with no offer token.
     */
    private fun launchSkuPurchase(skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        launchBillingFlow2(flowParams, skuDetails.sku)
    }

    /**
     * OfferTokenResolver yields a token, a fallback flag and an error resource id. An exact token
     * launches at once; a non-empty fallback token first asks the user via a dialog; no token
     * shows an error and launches nothing. Example: token "t" with isFallback true leads to the
     * fallback dialog.
     */
    private fun purchaseWithOfferToken(productDetails: ProductDetails, basePlanId: String?, offerId: String?) {
        val offerResult = OfferTokenResolver.INSTANCE.resolveOffer(productDetails, basePlanId, offerId)
        val offerToken = offerResult.offerToken

        if (offerToken.isNullOrEmpty() || offerResult.isFallback) {
            if (!offerToken.isNullOrEmpty()) {
                val flowParams = buildBillingFlowParams(productDetails, offerToken)
                showFallbackOfferDialog(flowParams, productDetails.productId, offerResult.errorResId)
                BillingTracker.logEventWithOffer(BillingEvent.OFFER_TOKEN_NOT_FOUND_USING_FALLBACK, productDetails.productId, basePlanId, offerId)
            } else {
                // Uses the offer-token title and the resolver's description when its id is above
                // 0; otherwise showErrorDialog falls back to BillingErrors text for ERROR.
                showErrorDialog(BillingClient.BillingResponseCode.ERROR, R.string.billing_offer_token_error_title, offerResult.errorResId)
                BillingTracker.logEventWithOffer(BillingEvent.OFFER_TOKEN_NOT_FOUND_NO_FALLBACK, productDetails.productId, basePlanId, offerId)
            }
            return
        }

        val flowParams = buildBillingFlowParams(productDetails, offerToken)
        launchBillingFlow2(flowParams, productDetails.productId)
    }

    /**
     * Wraps one product and its chosen offer token into flow parameters for launchBillingFlow2.
     */
    private fun buildBillingFlowParams(productDetails: ProductDetails, offerToken: String): BillingFlowParams {
        return BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()
    }

    /**
     * Queries owned subscriptions through the SKU API. If one listed in productIdsToUpgradeFrom is
     * owned, its token becomes the old purchase with replacement mode value 1; otherwise the same
     * params launch as a plain purchase.
     */
    private fun upgradeSkuSubscription(skuDetails: SkuDetails, productIdsToUpgradeFrom: ArrayList<String>) {
        val params = BillingFlowParams.newBuilder()
        params.setSkuDetails(skuDetails)
        if (billingReady) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchaseList ->
                logBillingErrors(billingResult, null, BillingEvent.BILLING_UPGRADE_QUERY_SUBSCRIPTIONS_ERROR)
                val productToBeUpgraded = findOwnedSkuPurchase(purchaseList, productIdsToUpgradeFrom)
                if (productToBeUpgraded != null) {
                    Log.d(LOG_TAG, "found owned upgradable/downgradable subscription. Adding to purchase flow: " + productToBeUpgraded.purchaseToken)
                    val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(productToBeUpgraded.purchaseToken)
                        .setSubscriptionReplacementMode(1)
                        .build()
                    params.setSubscriptionUpdateParams(subscriptionUpdateParams)
                }
                val flowParams = params.build()
                launchBillingFlow2(flowParams, skuDetails.sku)
            }
        } else {
            BillingTracker.logError(BillingEvent.CONNECTION_ERROR, 0)
        }
    }

    /**
     * Reads and clears both payloads before redirecting, so each stored payload causes at most one
     * redirect. A null payload, for instance one already consumed, is logged and recorded as an
     * Error instead.
     */
    private fun redirectOnPurchase() {
        val url = redirectOnPurchaseUrl
        redirectOnPurchaseUrl = null
        redirectOnRefreshUrl = null

        if (url != null) {
            redirectToUrl(url)
        } else {
            Log.e(LOG_TAG, "Unable to redirect to 'redirectOnPurchaseUrl' because the url is null.")
            val msg = "Unable to redirect to 'redirectOnPurchaseUrl' because the url is null."
            FirebaseCrashlytics.getInstance().recordException(Error(msg))
        }
    }

    /**
     * Mirror of redirectOnPurchase for the restore path; it also clears the purchase payload, so
     * the two never outlive one redirect.
     */
    private fun redirectOnRefresh() {
        val url = redirectOnRefreshUrl
        redirectOnRefreshUrl = null
        redirectOnPurchaseUrl = null

        if (url != null) {
            redirectToUrl(url)
        } else {
            Log.e(LOG_TAG, "Unable to redirect to 'redirectOnRefreshUrl' because the url is null.")
            val msg = "Unable to redirect to 'redirectOnRefreshUrl' because the url is null."
            FirebaseCrashlytics.getInstance().recordException(Error(msg))
        }
    }

    /**
     * Sorts flow results by code. OK handles every purchase in the list. USER_CANCELED is only
     * logged. ITEM_ALREADY_OWNED restores, so the owned item gets registered and the refresh
     * redirect runs. Anything else is tracked and shown as a dialog.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (purchase in list) {
                    Log.d(LOG_TAG, "onPurchasesUpdated - handlePurchase: " + getPurchasedIds(purchase))
                    handlePurchase(purchase)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(LOG_TAG, "onPurchasesUpdated - user cancelled")
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e(LOG_TAG, "onPurchasesUpdated - purchase error: " + billingResult.responseCode + ", " + billingResult.debugMessage)
            // The restore runs only when billingReady is true; otherwise restorePurchases just
            // tracks CONNECTION_ERROR.
            restorePurchases()
        } else {
            Log.e(LOG_TAG, "onPurchasesUpdated - purchase error: " + billingResult.responseCode + ", " + billingResult.debugMessage)
            BillingTracker.logError(BillingEvent.ON_PURCHASES_UPDATED_ERROR, billingResult.responseCode)
            showErrorDialog(billingResult.responseCode)
        }
    }

    /**
     * Product-API purchases carry ids in products and legacy ones in skus. The choice follows the
     * current feature check, which records to Crashlytics when unsupported.
     */
    private fun getPurchasedIds(purchase: Purchase): List<String> {
        return if (isBillingApiSupported()) purchase.products else purchase.skus
    }

    /**
     * Only PURCHASED purchases are registered; any other state is just logged here.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Runs on the Main scope, so dispose cancels handling that has not finished.
            coroutineScope.launch(){
               handlePurchaseCoroutine(purchase, this@BillingHandler)
            }
        } else {
            Log.d(LOG_TAG, "BillingHandler::handlePurchase - handlePurchase - found purchase with state != PURCHASED: " + purchase.purchaseState)
        }
    }

    /**
     * A purchase just made: registered at the paywall server, whose token is handed to the web views
     * (cookie) and to the app (PurchaseHolder); the purchase is acknowledged, then the page of the
     * purchase is shown. Without a token the purchase grants nothing and an error dialog is shown.
     */
    private suspend fun handlePurchaseCoroutine(purchase: Purchase, handler: BillingHandler) {
        val purchaseData = PurchaseData.fromPurchase(purchase, handler.isBillingApiSupported())
        // A null or empty token means registration failed. The method stops before storing,
        // acknowledging or redirecting, which leaves the redirect payloads set.
        val token = ServiceHandler().addPurchase(purchaseData)
        if (StringUtils.isNullOrEmpty(token)) {
            Log.e(LOG_TAG, "BillingHandler::handlePurchase - Adding purchase to Plenigo failed!")
            handler.showErrorDialog(BillingClient.BillingResponseCode.ERROR)
            return
        }
        // The token goes into extraId before PurchaseHolder and PurchaseCookieManager receive the
        // data.
        purchaseData.extraId = token
        PurchaseHolder.INSTANCE.addPurchase(purchaseData)
        PurchaseCookieManager.INSTANCE.addPurchase(purchaseData)
        // The cookie is synced only after the new purchase is added to PurchaseCookieManager.
        PurchaseCookieManager.INSTANCE.syncCookie()
        // Acknowledging is asynchronous and tracked only on failure. The redirect below does not
        // wait for it.
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            handler.billingClient.acknowledgePurchase(params) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    BillingTracker.logError(BillingEvent.BILLING_UPDATE_ACKNOWLEDGE_ERROR, result.responseCode)
                }
            }
        }
        handler.redirectOnPurchase()
    }

    /** Restoring: the owned subscriptions and one-time products, merged, go through processPurchases. */
    private suspend fun restorePurchasesBlock(handler: BillingHandler) {
        // The subscription query runs first, then the one-time query, one after the other on IO.
        // PurchaseMerger combines them, and processing switches to Main.
        val merged = PurchaseMerger.INSTANCE.mergePurchases(handler.queryGooglePlayPurchases(true), handler.queryGooglePlayPurchases(false))
        withContext(Dispatchers.Main) { handler.processPurchases(merged) }
    }

    /**
     * Registers each PURCHASED purchase on its own. A failed registration is logged and skipped
     * without stopping the rest.
     */
    private suspend fun processPurchases(purchases: java.util.ArrayList<Purchase>) {
        val purchasesAdded = ArrayList<PurchaseData>()
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                Log.d(LOG_TAG, "BillingHandler::handlePurchase - found purchased purchase: $purchase")
                val purchaseData = PurchaseData.fromPurchase(purchase, isBillingApiSupported())
                val purchaseOnPlenigo = ServiceHandler()
                val addPurchaseResult = purchaseOnPlenigo.addPurchase(purchaseData)
                if (!StringUtils.isNullOrEmpty(addPurchaseResult)) {
                    Log.d(LOG_TAG, "BillingHandler::handlePurchase - Purchase successfully added to Plenigo: $addPurchaseResult")
                    purchaseData.extraId = addPurchaseResult
                    purchasesAdded.add(purchaseData)
                } else {
                    Log.e(LOG_TAG, "BillingHandler::handlePurchase - Adding purchase to Plenigo failed!")
                }
             } else {
                Log.d(LOG_TAG, "BillingHandler::handlePurchase - found purchase with state != PURCHASED: " + purchase.purchaseState)
            }
        }

        // If purchases exist but none registered, an error dialog shows and stored purchases stay
        // unchanged. Otherwise the stored lists are replaced by the registered ones. Example: 3
        // purchases with 1 registered stores a list of 1, and 0 purchases stores an empty list and
        // still redirects.
        if (purchasesAdded.isEmpty() && purchases.isNotEmpty()) {
            showErrorDialog(BillingClient.BillingResponseCode.ERROR)
        } else {
            PurchaseHolder.INSTANCE.setPurchases(purchasesAdded)
            PurchaseCookieManager.INSTANCE.setPurchases(purchasesAdded)
            PurchaseCookieManager.INSTANCE.syncCookie()
            AppPreferences.setUpdateBillingTimestamp(System.currentTimeMillis())
            redirectOnRefresh()
        }
    }

    /**
     * The positive button retries the same product through querySkuDetails, dropping the base plan
     * and offer; the negative button only dismisses. Nothing is built when the host activity is
     * finishing.
     */
    private fun showOfferTokenNotSupportedDialog(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: ShareTextPayload, redirectOnRefreshUrl: ShareTextPayload) {
        val currentActivity = getCurrentActivity()
        if (currentActivity.isFinishing) {
            return
        }
        currentActivity.runOnUiThread {
            val alertDialogBuilder = MaterialAlertDialogBuilder(currentActivity)
            alertDialogBuilder.setTitle(currentActivity.getString(R.string.billing_offer_token_error_title))
                .setMessage(currentActivity.getString(R.string.billing_offer_token_not_supported_error_description))
                .setCancelable(true)
                .setNegativeButton(currentActivity.getString(R.string.billing_offer_token_error_button_negative), null)
                .setPositiveButton(currentActivity.getString(R.string.billing_error_dialog_button_positive)) { _, _ ->
                    querySkuDetails(inAppPurchaseRequest.productId, productIdsToUpgradeFrom, inAppPurchaseRequest.isSubscription, redirectOnPurchaseUrl, redirectOnRefreshUrl)
                }
            val dialog = alertDialogBuilder.create()
            ButtonStyler.styleDialog(dialog)

        }
    }

    /**
     * USER_CANCELED never produces a dialog. Resource ids above 0 override the title or
     * description; the default -1 falls back to BillingErrors text for the code. The dialog is not
     * cancelable and is built on the UI thread.
     */
    private fun showErrorDialog(billingResponse: Int, titleResId: Int = -1, descriptionResId: Int = -1) {
        val currentActivity = getCurrentActivity()
        if (billingResponse == BillingClient.BillingResponseCode.USER_CANCELED) {
            return
        }

        if (!currentActivity.isFinishing) {
            currentActivity.runOnUiThread {
                val alertDialogBuilder = MaterialAlertDialogBuilder(currentActivity)
                val title = if (titleResId > 0) currentActivity.getString(titleResId) else BillingErrors.INSTANCE.getErrorTitle(currentActivity, billingResponse)
                val message = if (descriptionResId > 0) currentActivity.getString(descriptionResId) else BillingErrors.INSTANCE.getErrorDescription(currentActivity, billingResponse)
                // The message is HTML with the response code appended in bold after two line
                // breaks; for example code 6 ends the text with the label and 6.
                val messageWithCode = message + "<br><br><b>Fehlercode: $billingResponse</b>"
                alertDialogBuilder.setTitle(title)
                    .setMessage(HtmlCompat.fromHtml(messageWithCode, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setCancelable(false)
                    .setPositiveButton(currentActivity.getString(R.string.billing_error_dialog_button_positive), null)
                val dialog = alertDialogBuilder.create()
                ButtonStyler.styleDialog(dialog)
            }
        }
    }

    /**
     * The second result is tracked under the one-time-purchase recovery event only when non-null;
     * both callers in this class pass null.
     */
    private fun logBillingErrors(billingResultOwned: BillingResult, billingResultHistory: BillingResult?, event: BillingEvent) {

        if (billingResultOwned.responseCode != BillingClient.BillingResponseCode.OK) {

            BillingTracker.logError(event, billingResultOwned.responseCode)
        }
        if (billingResultHistory != null && billingResultHistory.responseCode != BillingClient.BillingResponseCode.OK) {

            BillingTracker.logError(BillingEvent.BILLING_RECOVER_QUERY_ONE_TIME_PURCHASES_ERROR, billingResultHistory.responseCode)
        }
    }

    /**
     * The order of productIdsToUpgradeFrom wins: the first id matching skus[0] of a PURCHASED
     * purchase returns that purchase. Example: for ids ["a","b"] where both are owned, the
     * purchase for "a" is returned. Only the first sku of each purchase is compared.
     */
    private fun findOwnedSkuPurchase(list: List<Purchase>, productIdsToUpgradeFrom: ArrayList<String>): Purchase? {
        for (productIdToUpgradeFrom in productIdsToUpgradeFrom) {
            for (purchase in list) {
                if (purchase.skus.isNotEmpty() && purchase.skus[0] == productIdToUpgradeFrom && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    return purchase
                }
            }
        }

        return null
    }

    /**
     * Same search as findOwnedSkuPurchase but compares products[0], for purchases from the
     * product-details API.
     */
    private fun findOwnedProductPurchase(list: List<Purchase>, productIdsToUpgradeFrom: ArrayList<String>): Purchase? {
        for (productIdToUpgradeFrom in productIdsToUpgradeFrom) {
            for (purchase in list) {
                if (purchase.products.isNotEmpty() && purchase.products[0] == productIdToUpgradeFrom && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    return purchase
                }
            }
        }

        return null
    }

    /**
     * Resolves the offer the same way as purchaseWithOfferToken but shows no fallback dialog: the
     * token is asserted non-null and a fallback token is used directly. An owned match from
     * productIdsToUpgradeFrom is attached with replacement mode value 1.
     */
    private fun upgradeSubscription(productDetails: ProductDetails, productIdsToUpgradeFrom: ArrayList<String>, basePlanId: String?, offerId: String?) {
        val offerResult = OfferTokenResolver.INSTANCE.resolveOffer(productDetails, basePlanId, offerId)
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerResult.offerToken!!)
                .build()
        )
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
        if (billingReady) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build()) { billingResult, purchaseList ->
                logBillingErrors(billingResult, null, BillingEvent.BILLING_UPGRADE_QUERY_SUBSCRIPTIONS_ERROR)
                val productToBeUpgraded = findOwnedProductPurchase(purchaseList, productIdsToUpgradeFrom)
                if (productToBeUpgraded != null) {
                    Log.d(LOG_TAG, "found owned upgradable/downgradable subscription. Adding to purchase flow: " + productToBeUpgraded.purchaseToken)
                    val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(productToBeUpgraded.purchaseToken)
                        .setSubscriptionReplacementMode(1)
                        .build()
                    params.setSubscriptionUpdateParams(subscriptionUpdateParams)
                }
                val flowParams = params.build()
                launchBillingFlow2(flowParams, productDetails.productId)
            }
        } else {
            BillingTracker.logError(BillingEvent.CONNECTION_ERROR, 0)
        }
    }

    /**
     * Shows errorResId when it is above 0, otherwise the base-plan-not-found text. Only the
     * positive button launches the prepared fallback params; cancelling launches nothing.
     */
    private fun showFallbackOfferDialog(
        fallbackParams: BillingFlowParams,
        skuOrProductId: String,
        errorResId: Int
    ) {
        val currentActivity = getCurrentActivity()
        if (currentActivity.isFinishing) {
            return
        }

        currentActivity.runOnUiThread {
            val alertDialogBuilder = MaterialAlertDialogBuilder(currentActivity)
            alertDialogBuilder.setTitle(currentActivity.getString(R.string.billing_offer_token_error_title))
                .setMessage(currentActivity.getString(if (errorResId > 0) errorResId else R.string.billing_offer_token_base_plan_not_found_error_description))
                .setCancelable(true)
                .setNegativeButton(currentActivity.getString(R.string.billing_offer_token_error_button_negative), null)
                .setPositiveButton(currentActivity.getString(R.string.billing_error_dialog_button_positive)) { _, _ ->
                    launchBillingFlow2(fallbackParams, skuOrProductId)
                }
            val dialog = alertDialogBuilder.create()
            ButtonStyler.styleDialog(dialog)
        }
    }

    /**
     * Always launches on the constructor activity, whatever the current activity is. A failure is
     * tracked with the id and shown as a dialog; a successful launch reports its outcome later
     * through onPurchasesUpdated.
     */
    private fun launchBillingFlow2(billingFlowParams: BillingFlowParams, skuOrProductId: String) {
        val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams)
        Log.d(LOG_TAG, "BillingHandler::launchBillingFlow result: " + responseCode.responseCode + ", " + responseCode.debugMessage)
        if (responseCode.responseCode != BillingClient.BillingResponseCode.OK) {
            BillingTracker.logErrorWithProduct(BillingEvent.LAUNCH_BILLING_FLOW_ERROR, responseCode.responseCode, skuOrProductId)
            showErrorDialog(responseCode.responseCode)
        }
    }

    /**
     * Dialogs go to the app-wide current activity when one is known, otherwise to the constructor
     * activity.
     */
    private fun getCurrentActivity() = MainApplication.getInstance().currentActivity ?: activity

    /**
     * If the current activity is the invoking one or unknown, the invoking activity loads the
     * payload when it is a WebHost. Otherwise a NavigationHost current activity only refreshes and
     * the payload is unused. In any other case nothing happens.
     */
    private fun redirectToUrl(url: ShareTextPayload) {
        val currentActivity = MainApplication.getInstance().currentActivity
        val currentActivityMatchesInvokingActivity = currentActivity == activity || currentActivity == null
        if (currentActivityMatchesInvokingActivity) {
            // Copying the var property into a local val lets the is-check smart-cast to WebHost.
            val activity = activity
            if (activity is WebHost) {
                activity.loadRedirectUrl(url)
            }
        } else if (currentActivity is NavigationHost) {
            currentActivity.refreshPage()
        }
    }

    /**
     * A cancelled scope starts no new coroutines, so purchase handling and restores launched after
     * dispose never run.
     */
    fun dispose() {
        Log.d(LOG_TAG, "dispose BillingHandler")
        // The flag is cleared before the connection ends, so the restore and upgrade paths stop
        // using the client.
        billingReady = false
        billingClient.endConnection()
        coroutineScope.cancel()
    }
}
