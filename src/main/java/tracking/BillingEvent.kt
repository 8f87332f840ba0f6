package tracking

/**
 * Failures of the purchase flow (BillingHandler) and of the purchase re-sync (BillingUpdateHandler),
 * each with the text BillingTracker reports.
 */
enum class BillingEvent(val message: String) {
    CONNECTION_ERROR("Connecting to the billing service failed"),
    QUERY_PRODUCT_ERROR("Querying the product details failed"),
    QUERY_SKU_ERROR("Querying the SKU details failed"),
    OFFER_TOKEN_NOT_FOUND_USING_FALLBACK("Offer token not found, offering the fallback offer"),
    OFFER_TOKEN_NOT_FOUND_NO_FALLBACK("Offer token not found and no fallback offer"),
    ON_PURCHASES_UPDATED_ERROR("Purchase update reported an error"),
    LAUNCH_BILLING_FLOW_ERROR("Launching the billing flow failed"),
    BILLING_API_V5_NOT_SUPPORTED_ERROR("Product details API not supported by the billing service"),
    BILLING_RECOVER_QUERY_ONE_TIME_PURCHASES_ERROR("Querying the owned one-time purchases for restoring failed"),
    BILLING_UPGRADE_QUERY_SUBSCRIPTIONS_ERROR("Querying the owned subscriptions for an upgrade failed"),
    BILLING_UPDATE_CONNECTION_ERROR("Connecting to the billing service for the purchase update failed"),
    BILLING_UPDATE_ACKNOWLEDGE_ERROR("Acknowledging a purchase failed"),
    BILLING_UPDATE_QUERY_SUBSCRIPTIONS_ERROR("Querying the owned subscriptions for the purchase update failed"),
    BILLING_UPDATE_QUERY_ONE_TIME_PURCHASES_ERROR("Querying the owned one-time purchases for the purchase update failed")
}
