/*
 * Joins two Billing Library purchase lists into one new list, with the new purchases first and the
 * existing ones after, each keeping its own order.
 */
package billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PurchaseMerger {
   public static final PurchaseMerger INSTANCE = new PurchaseMerger();

   private PurchaseMerger() {
   }

   /**
    * A null list counts as empty and duplicates are kept; for example, new [A] and existing [A, B]
    * give [A, A, B].
    */
   public final ArrayList<Purchase> mergePurchases(List newPurchases, List existingPurchases) {
      ArrayList mergedList = new ArrayList();
      if (newPurchases != null) {
         Iterator newIterator = newPurchases.iterator();

         while(newIterator.hasNext()) {
            Purchase purchase = (Purchase)newIterator.next();
            int index = mergedList.size();
            // Adding at index size() appends, which keeps the input order.
            mergedList.add(index, purchase);
         }
      }

      if (existingPurchases != null) {
         Iterator existingIterator = existingPurchases.iterator();

         while(existingIterator.hasNext()) {
            Purchase purchase = (Purchase)existingIterator.next();
            int index = mergedList.size();
            mergedList.add(index, purchase);
         }
      }

      return mergedList;
   }
}
