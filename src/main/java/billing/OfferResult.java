/*
 * Mutable result of resolving a subscription offer: the chosen offer token, whether a fallback was
 * used instead of the requested plan or offer, and a string resource explaining that fallback.
 */
package billing;

public final class OfferResult {
   private int errorResId;
   private boolean fallback;
   private String offerToken;

   public OfferResult() {
      // -1 means no error message was chosen; the resolver sets a real resource only when the Play
      // data has no subscription offers or the request could not be met as asked.
      this.errorResId = -1;
   }

   public final int getErrorResId() {
      return this.errorResId;
   }

   public final String getOfferToken() {
      return this.offerToken;
   }

   public final boolean isFallback() {
      return this.fallback;
   }

   public final void setErrorResId(int errorResId) {
      this.errorResId = errorResId;
   }

   public final void setFallback(boolean fallback) {
      this.fallback = fallback;
   }

   public final void setOfferToken(String offerToken) {
      this.offerToken = offerToken;
   }
}
