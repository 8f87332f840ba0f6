package subscriptions;

/**
 * One load of a push topic tree; reports the tree (or null on failure) to its listener.
 */
public abstract class PushRequestTask {

    protected final SubscriptionListener listener;

    protected PushRequestTask(SubscriptionListener listener) {
        this.listener = listener;
    }

    public abstract void start();
}
