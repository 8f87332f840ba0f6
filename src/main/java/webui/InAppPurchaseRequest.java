/*
 * Serializable description of a store purchase: a required product id, optional base plan and
 * offer ids, a subscription flag and an optional target URL. Only productId is null-checked, so
 * the other strings may be null.
 */
package webui;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class InAppPurchaseRequest implements Serializable {
    private final String productId;
    /**
     * Not final because only the five-argument constructor assigns it, after delegating to the
     * four-argument one. Requests built with four arguments return null from getTargetUrl.
     */
    private String targetUrl;
    private final String offerId;
    private final String basePlanId;
    private final boolean isSubscription;

    /**
     * The parameters come in the order basePlanId then offerId, which differs from the field
     * order.
     */
    public InAppPurchaseRequest(String productId, String basePlanId, String offerId, boolean isSubscription) {
        Intrinsics.checkNotNullParameter(productId, "productId");
        this.productId = productId;
        this.basePlanId = basePlanId;
        this.offerId = offerId;
        this.isSubscription = isSubscription;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getTargetUrl() {
        return this.targetUrl;
    }

    public final boolean isSubscription() {
        return this.isSubscription;
    }

    public InAppPurchaseRequest(String productId, String basePlanId, String offerId, boolean isSubscription, String targetUrl) {
        this(productId, basePlanId, offerId, isSubscription);
        Intrinsics.checkNotNullParameter(productId, "productId");
        this.targetUrl = targetUrl;
    }

    public final String getBasePlanId() {
        return this.basePlanId;
    }

    public final String getOfferId() {
        return this.offerId;
    }
}
