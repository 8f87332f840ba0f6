/*
 * Checked exception that holds only a message, with no cause attached.
 */
package de.tordevo.android.app.spon.billing.logging;

public final class BillingException extends Exception {
    public BillingException(String message) {
        super(message);
    }
}
