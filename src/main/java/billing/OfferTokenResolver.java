/*
 * Chooses which subscription offer token to buy for a product, given an optional base plan id and
 * offer id. It searches the product's subscription offer list in a fixed order of ever looser
 * matches: the exact request first, then the product's default base plan from ProductBasePlans,
 * then the first plain base plan of any kind. Entries whose offer id is null are treated as plain
 * base plans. Each looser step marks the result as a fallback and records a string resource
 * describing what could not be found. The token can still end up null if no entry matches any
 * step.
 */
package billing;

import com.android.billingclient.api.ProductDetails;

import de.android.elffreunde.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class OfferTokenResolver {
   public static final OfferTokenResolver INSTANCE = new OfferTokenResolver();

   private OfferTokenResolver() {
   }

   /**
    * Empty strings count the same as null for both ids. Each step runs only while the token is
    * still null, and a later step overwrites the error resource set by an earlier one.
    */
   public final OfferResult resolveOffer(ProductDetails productDetails, String basePlanId, String offerId) {
      Intrinsics.checkNotNullParameter(productDetails, "productDetails");
      OfferResult result = new OfferResult();
      // With no subscription offer list (for example, a product that is not a subscription)
      // nothing can be chosen, so the general error is returned with a null token.
      if (productDetails.getSubscriptionOfferDetails() == null) {
         result.setErrorResId(R.string.billing_general_error_description);
         return result;
      }

      // Null when the product id has no entry in the default map, in which case every default-plan
      // step is skipped.
      String defaultBasePlanId = (String)ProductBasePlans.INSTANCE.getBasePlans().get(productDetails.getProductId());
      List<ProductDetails.SubscriptionOfferDetails> offers;
      ProductDetails.SubscriptionOfferDetails match;

      // True when at least one of the two ids is non-empty; otherwise control drops to the
      // no-request path at the end.
      if (basePlanId != null && basePlanId.length() != 0 || offerId != null && offerId.length() != 0) {
         // False only when the offer id alone is given, which sends control to the offer-only path
         // below.
         if (basePlanId != null && basePlanId.length() != 0 || offerId == null || offerId.length() == 0) {
            if (basePlanId != null && basePlanId.length() != 0 && (offerId == null || offerId.length() == 0)) {
               // Only a base plan was requested
               offers = productDetails.getSubscriptionOfferDetails();
               Intrinsics.checkNotNull(offers);
               match = null;
               // Takes the first plain entry of the requested base plan; an offer under that plan
               // does not count.
               for (ProductDetails.SubscriptionOfferDetails details : offers) {
                  if (Intrinsics.areEqual(details.getBasePlanId(), basePlanId) && details.getOfferId() == null) {
                     match = details;
                     break;
                  }
               }
               result.setOfferToken(match != null ? match.getOfferToken() : null);

               // The requested plan was absent, so try the product's default plan; the result is
               // flagged as a fallback even if this search also finds nothing.
               if (result.getOfferToken() == null && defaultBasePlanId != null && defaultBasePlanId.length() != 0) {
                  offers = productDetails.getSubscriptionOfferDetails();
                  Intrinsics.checkNotNull(offers);
                  match = null;
                  for (ProductDetails.SubscriptionOfferDetails details : offers) {
                     if (Intrinsics.areEqual(details.getBasePlanId(), defaultBasePlanId) && details.getOfferId() == null) {
                        match = details;
                        break;
                     }
                  }
                  result.setOfferToken(match != null ? match.getOfferToken() : null);
                  result.setFallback(true);
                  result.setErrorResId(R.string.billing_offer_token_base_plan_not_found_error_description);
               }

               // Last resort: the first plain base plan in list order, whichever plan it belongs
               // to.
               if (result.getOfferToken() == null) {
                  offers = productDetails.getSubscriptionOfferDetails();
                  Intrinsics.checkNotNull(offers);
                  match = null;
                  for (ProductDetails.SubscriptionOfferDetails details : offers) {
                     if (details.getOfferId() == null) {
                        match = details;
                        break;
                     }
                  }
                  result.setOfferToken(match != null ? match.getOfferToken() : null);
                  result.setFallback(true);
                  result.setErrorResId(R.string.billing_offer_token_base_plan_not_found_error_description);
                  return result;
               }

               return result;
            }

            // Both a base plan and an offer were requested
            offers = productDetails.getSubscriptionOfferDetails();
            Intrinsics.checkNotNull(offers);
            match = null;
            // Exact match: both the base plan id and the offer id must equal the request.
            for (ProductDetails.SubscriptionOfferDetails details : offers) {
               if (Intrinsics.areEqual(details.getBasePlanId(), basePlanId) && Intrinsics.areEqual(details.getOfferId(), offerId)) {
                  match = details;
                  break;
               }
            }
            result.setOfferToken(match != null ? match.getOfferToken() : null);

            // Accepts the requested offer under any base plan, for example offer "intro" found
            // under a plan other than the one requested.
            if (result.getOfferToken() == null) {
               offers = productDetails.getSubscriptionOfferDetails();
               Intrinsics.checkNotNull(offers);
               match = null;
               for (ProductDetails.SubscriptionOfferDetails details : offers) {
                  if (Intrinsics.areEqual(details.getOfferId(), offerId)) {
                     match = details;
                     break;
                  }
               }
               result.setOfferToken(match != null ? match.getOfferToken() : null);
               result.setFallback(true);
               result.setErrorResId(R.string.billing_offer_token_only_offer_found_error_description);
            }

            // The offer was not found at all, so drop it and take the requested plan's plain
            // entry; from here on the error resource is the offer-not-found message.
            if (result.getOfferToken() == null) {
               offers = productDetails.getSubscriptionOfferDetails();
               Intrinsics.checkNotNull(offers);
               match = null;
               for (ProductDetails.SubscriptionOfferDetails details : offers) {
                  if (Intrinsics.areEqual(details.getBasePlanId(), basePlanId) && details.getOfferId() == null) {
                     match = details;
                     break;
                  }
               }
               result.setOfferToken(match != null ? match.getOfferToken() : null);
               result.setFallback(true);
               result.setErrorResId(R.string.billing_offer_token_offer_not_found_error_description);
            }

            // Then the product's default plan, if the map lists one.
            if (result.getOfferToken() == null && defaultBasePlanId != null && defaultBasePlanId.length() != 0) {
               offers = productDetails.getSubscriptionOfferDetails();
               Intrinsics.checkNotNull(offers);
               match = null;
               for (ProductDetails.SubscriptionOfferDetails details : offers) {
                  if (Intrinsics.areEqual(details.getBasePlanId(), defaultBasePlanId) && details.getOfferId() == null) {
                     match = details;
                     break;
                  }
               }
               result.setOfferToken(match != null ? match.getOfferToken() : null);
               result.setFallback(true);
               result.setErrorResId(R.string.billing_offer_token_offer_not_found_error_description);
            }

            // Finally any plain base plan; for plan "monthly" plus offer "intro" with neither
            // present, the result is the first plain entry, fallback true, offer-not-found error.
            if (result.getOfferToken() == null) {
               offers = productDetails.getSubscriptionOfferDetails();
               Intrinsics.checkNotNull(offers);
               match = null;
               for (ProductDetails.SubscriptionOfferDetails details : offers) {
                  if (details.getOfferId() == null) {
                     match = details;
                     break;
                  }
               }
               result.setOfferToken(match != null ? match.getOfferToken() : null);
               result.setFallback(true);
               result.setErrorResId(R.string.billing_offer_token_offer_not_found_error_description);
               return result;
            }

            return result;
         }

         // Only an offer was requested
         offers = productDetails.getSubscriptionOfferDetails();
         Intrinsics.checkNotNull(offers);
         match = null;
         for (ProductDetails.SubscriptionOfferDetails details : offers) {
            // The offer id alone decides the match here, whatever base plan the entry belongs to.
            if (Intrinsics.areEqual(details.getOfferId(), offerId)) {
               match = details;
               break;
            }
         }
         result.setOfferToken(match != null ? match.getOfferToken() : null);

         // With the offer missing, try the default plan's plain entry, then any plain entry, both
         // flagged as fallbacks.
         if (result.getOfferToken() == null && defaultBasePlanId != null && defaultBasePlanId.length() != 0) {
            offers = productDetails.getSubscriptionOfferDetails();
            Intrinsics.checkNotNull(offers);
            match = null;
            for (ProductDetails.SubscriptionOfferDetails details : offers) {
               if (Intrinsics.areEqual(details.getBasePlanId(), defaultBasePlanId) && details.getOfferId() == null) {
                  match = details;
                  break;
               }
            }
            result.setOfferToken(match != null ? match.getOfferToken() : null);
            result.setFallback(true);
            result.setErrorResId(R.string.billing_offer_token_offer_not_found_error_description);
         }

         if (result.getOfferToken() == null) {
            offers = productDetails.getSubscriptionOfferDetails();
            Intrinsics.checkNotNull(offers);
            match = null;
            for (ProductDetails.SubscriptionOfferDetails details : offers) {
               if (details.getOfferId() == null) {
                  match = details;
                  break;
               }
            }
            result.setOfferToken(match != null ? match.getOfferToken() : null);
            result.setFallback(true);
            result.setErrorResId(R.string.billing_offer_token_offer_not_found_error_description);
            return result;
         }

         return result;
      }

      // Nothing requested: use the product's default base plan, else any base plan
      if (defaultBasePlanId != null && defaultBasePlanId.length() != 0) {
         offers = productDetails.getSubscriptionOfferDetails();
         Intrinsics.checkNotNull(offers);
         match = null;
         for (ProductDetails.SubscriptionOfferDetails details : offers) {
            if (Intrinsics.areEqual(details.getBasePlanId(), defaultBasePlanId) && details.getOfferId() == null) {
               match = details;
               break;
            }
         }
         // This path leaves fallback false and the error resource at -1, because nothing specific
         // was asked for.
         result.setOfferToken(match != null ? match.getOfferToken() : null);
      }

      // Without a default plan, or if it is absent from the list, the first plain base plan is
      // used, still not flagged as a fallback.
      if (result.getOfferToken() == null) {
         offers = productDetails.getSubscriptionOfferDetails();
         Intrinsics.checkNotNull(offers);
         match = null;
         for (ProductDetails.SubscriptionOfferDetails details : offers) {
            if (details.getOfferId() == null) {
               match = details;
               break;
            }
         }
         result.setOfferToken(match != null ? match.getOfferToken() : null);
         return result;
      }

      return result;
   }
}
