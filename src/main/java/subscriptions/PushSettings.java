package subscriptions;

import java.lang.ref.WeakReference;
import java.util.List;

import push.preferences.PushPreferenceBase;
import push.preferences.PushPreferenceGroup;

/**
 * A repository of push topics (editorial or sports) as the push settings screens use it.
 */
public interface PushSettings {

    List getItemsForToken(String token);

    PushPreferenceBase findPreferenceByName(String name);

    List getEnabledTokens();

    PushPreferenceGroup getRootGroup();

    /**
     * Answers the listener (a WeakReference to a SubscriptionListener) from the cached tree or
     * after loading it.
     */
    void requestSubscriptions(WeakReference listener);
}
