/*
 * Holds a fixed, read-only map from subscription product id to its default base plan id, which
 * OfferTokenResolver uses when a requested plan or offer is missing or none is given.
 */
package billing;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ProductBasePlans {
   public static final ProductBasePlans INSTANCE = new ProductBasePlans();
   // Product id -> default base plan id
   private static final Map BASE_PLANS;

   static {
      // Any product id missing from this map has no default plan, so resolution goes straight to
      // the first plain base plan.
      BASE_PLANS = MapsKt.mapOf(new Pair[]{TuplesKt.to("11f_iap_subscription_pdf", "11f-iap-subscription-pdf-basis"), TuplesKt.to("11f_no_ads_monthly", "11f-no-ads-monthly-basis")});
   }

   private ProductBasePlans() {
   }

   public final Map getBasePlans() {
      return BASE_PLANS;
   }
}
