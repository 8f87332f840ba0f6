package hosts;

import transition.ShareTextPayload;

/**
 * The activity whose web view started a purchase: after the purchase BillingHandler has it load the
 * page the purchase leads to, and LinkAccountHelper the login page of account linking.
 */
public interface WebHost {
    void loadRedirectUrl(ShareTextPayload url);
}
