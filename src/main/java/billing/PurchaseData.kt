/*
 * Holds the package name, product ID and purchase token of one store purchase. fromPurchase fills
 * these fields from a billing-library Purchase, and ServiceHandler reads them to build its receipt
 * JSON.
 */
package billing

import com.android.billingclient.api.Purchase

class PurchaseData {
    var productId: String? = null
    var packageName: String? = null
    var purchaseToken: String? = null
    var extraId: String? = null

    companion object {
        fun fromPurchase(purchase: Purchase, useSkus: Boolean): PurchaseData {
            val purchaseData = PurchaseData()

            purchaseData.packageName = purchase.packageName

            // useSkus chooses between the skus list and the products list. Only the first entry is
            // kept, so a purchase with several products yields one ID, and an empty list gives ""
            // rather than null.
            if (useSkus) {
                if (purchase.skus.size > 0) {
                    purchaseData.productId = purchase.skus[0]
                } else {
                    purchaseData.productId = ""
                }
            } else {
                // !useSkus
                if (purchase.products.size > 0) {
                    purchaseData.productId = purchase.products[0]
                } else {
                    purchaseData.productId = ""
                }
            }
            purchaseData.purchaseToken = purchase.purchaseToken
            return purchaseData
        }
    }

}
