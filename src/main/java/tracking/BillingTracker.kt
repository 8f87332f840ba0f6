package tracking

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.billing.logging.BillingException

/**
 * Reports billing failures to Crashlytics as a BillingException: the event's message, the billing
 * response code and, where known, the product and the offer asked for.
 */
object BillingTracker {

    fun logError(event: BillingEvent, code: Int) {
        report("${event.message}, code=$code")
    }

    fun logErrorWithProduct(event: BillingEvent, code: Int, productId: String) {
        report("${event.message}, code=$code, product=$productId")
    }

    fun logEventWithOffer(event: BillingEvent, productId: String, basePlanId: String?, offerId: String?) {
        report("${event.message}, product=$productId, basePlan=$basePlanId, offer=$offerId")
    }

    private fun report(text: String) {
        Log.e("In_App_Purchase_Logging", text)
        FirebaseCrashlytics.getInstance().recordException(BillingException(text))
    }
}
