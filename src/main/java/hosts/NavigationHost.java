package hosts;

/**
 * An activity that shows web content other than the one that started a purchase: after purchases
 * were restored, BillingHandler has it reload its page.
 */
public interface NavigationHost {
    void refreshPage();
}
