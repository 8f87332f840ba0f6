/*
 * Keeps a set of purchase extra ids and writes them to the WebView cookie store as one cookie. The
 * ids are joined with commas, Base64-encoded and added to the app's cookie domain. setPurchases or
 * addPurchase only change the in-memory set; syncCookie must be called afterwards to push the
 * change.
 */
package billing;

import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class PurchaseCookieManager {
   public static final PurchaseCookieManager INSTANCE = new PurchaseCookieManager();
   /**
    * A set, so a repeated extra id is stored only once.
    */
   private static Set purchasedSkus = (Set)(new HashSet());

   private PurchaseCookieManager() {
   }

   private final String buildCookieValue(String encodedTokens) {
      // Max-Age 7776000 seconds is 90 days (7776000 / 86400); the cookie applies to every path on
      // the domain.
      String cookie = "plenigoTokens=" + encodedTokens + ";Path=/;Max-Age=7776000";
      Intrinsics.checkNotNullExpressionValue(cookie, "toString(...)");
      return cookie;
   }

   private final String getCookieDomain() {
      String domain = MainApplication.getInstance().getString(R.string.cookie_domain);
      Intrinsics.checkNotNullExpressionValue(domain, "getString(...)");
      return domain;
   }

   private final String getEncodedTokens() {
      String tokens = this.getSkuList();
      Log.d("In_App_Purchase_Logging", "getting cookie string");
      byte[] bytes = tokens.getBytes(Charsets.UTF_8);
      Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
      // Flag 2 is Base64.NO_WRAP, which keeps the encoded value on one line as a cookie value
      // needs.
      String encoded = Base64.encodeToString(bytes, 2);
      Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
      return encoded;
   }

   private final boolean hasNoPurchases() {
      return purchasedSkus.isEmpty();
   }

   public final void addPurchase(PurchaseData purchase) {
      Intrinsics.checkNotNullParameter(purchase, "purchase");
      Set skus = purchasedSkus;
      String extraId = purchase.getExtraId();
      // A purchase with a null extra id throws NullPointerException here and is not added.
      Intrinsics.checkNotNull(extraId);
      skus.add(extraId);
   }

   public final String getSkuList() {
      // HashSet order is unspecified, so the order of ids in the list can vary between runs.
      String joined = String.join(",", (Iterable)purchasedSkus);
      Intrinsics.checkNotNullExpressionValue(joined, "join(...)");
      return joined;
   }

   public final void syncCookie() {
      // With an empty set nothing is written, so any cookie set earlier stays in place until it
      // expires.
      if (!this.hasNoPurchases()) {
         String encodedTokens = this.getEncodedTokens();
         Log.d("In_App_Purchase_Logging", "as Base64");
         String cookieValue = this.buildCookieValue(encodedTokens);
         Log.d("In_App_Purchase_Logging", "setCookie: Domain = " + this.getCookieDomain());
         CookieManager.getInstance().setCookie(this.getCookieDomain(), cookieValue);
      }

   }

   public final void setPurchases(List purchases) {
      Intrinsics.checkNotNullParameter(purchases, "purchases");
      // Builds a new set instead of clearing the old one, so ids from earlier calls are dropped.
      purchasedSkus = (Set)(new HashSet());
      Iterator iterator = purchases.iterator();

      while(iterator.hasNext()) {
         PurchaseData purchase = (PurchaseData)iterator.next();
         Set skus = purchasedSkus;
         String extraId = purchase.getExtraId();
         Intrinsics.checkNotNull(extraId);
         skus.add(extraId);
      }

   }
}
