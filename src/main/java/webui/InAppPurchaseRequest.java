package webui;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class InAppPurchaseRequest implements Serializable {
    private final String productId;
    private String receiptToken;
    private final String subtitle;
    private final String title;
    private final boolean premium;

    public InAppPurchaseRequest(String productId, String title, String subtitle, boolean premium) {
        Intrinsics.checkNotNullParameter(productId, "productId");
        this.productId = productId;
        this.title = title;
        this.subtitle = subtitle;
        this.premium = premium;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getReceiptToken() {
        return this.receiptToken;
    }

    public final boolean isPremium() {
        return this.premium;
    }

    public InAppPurchaseRequest(String productId, String title, String subtitle, boolean premium, String receiptToken) {
        this(productId, title, subtitle, premium);
        Intrinsics.checkNotNullParameter(productId, "productId");
        this.receiptToken = receiptToken;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }
}
