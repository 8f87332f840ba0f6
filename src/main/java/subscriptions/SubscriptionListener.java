package subscriptions;

import push.preferences.PushPreferenceGroup;

/**
 * Receives the push topic tree of a topic repository once it has been loaded.
 */
public interface SubscriptionListener {

    /**
     * @param group the root group of the topic tree, or null when the topics could not be loaded
     */
    void onSubscriptionsRetrieved(PushPreferenceGroup group);
}
