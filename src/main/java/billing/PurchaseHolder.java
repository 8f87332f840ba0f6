/*
 * Process-wide, synchronized store of the current PurchaseData list. The list can be replaced as a
 * whole or added to one purchase at a time.
 */
package billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseHolder {
   public static final PurchaseHolder INSTANCE = new PurchaseHolder();
   /**
    * Null until the first addPurchase or setPurchases call.
    */
   private static List purchases;

   private PurchaseHolder() {
   }

   public final synchronized void addPurchase(PurchaseData purchase) {
      Intrinsics.checkNotNullParameter(purchase, "purchase");
      if (purchases == null) {
         purchases = (List)(new ArrayList());
      }

      List current = purchases;
      Intrinsics.checkNotNull(current);
      current.add(purchase);
   }

   public final synchronized List<PurchaseData> getPurchases() {
      // Returns the stored list itself, not a copy, and null if nothing has been stored yet.
      return purchases;
   }

   public final synchronized boolean hasPurchases() {
      boolean hasAny;
      if (purchases != null) {
         List current = purchases;
         Intrinsics.checkNotNull(current);
         // A list that exists but is empty also counts as no purchases.
         if (((Collection)current).size() > 0) {
            hasAny = true;
            return hasAny;
         }
      }

      hasAny = false;
      return hasAny;
   }

   public final synchronized void setPurchases(List purchases) {
      Intrinsics.checkNotNullParameter(purchases, "purchases");
      // toMutableList makes a new list, so later changes to the caller's list are not seen here.
      PurchaseHolder.purchases = CollectionsKt.toMutableList((Collection)purchases);
   }
}
