/*
 * Caches the push preference tree for one topic type and hands it to listeners.
 * requestSubscriptions queues a weakly referenced listener. It starts a network request task when
 * nothing is cached or the cache has expired, and otherwise notifies at once. The task reports
 * back through onSubscriptionsRetrieved, which stores the tree, indexes items by token, sets a
 * six-hour expiry and notifies. Each notification empties the listener list, so a listener must
 * register again to be told again.
 */
package push.preferences;

import android.util.Log;

import de.tordevo.android.app.spon.application.MainApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import network.RequestQueueManager;
import sports.SportsPushRequest;
import subscriptions.PushRequestTask;
import subscriptions.PushSettings;
import subscriptions.SubscriptionListener;

public class PushSubscriptionManager implements PushSettings, SubscriptionListener {

    private String jsonRequestTag;
    /**
     * Holds WeakReferences to SubscriptionListener instances, so registration does not keep a
     * listener alive.
     */
    protected List listeners = Collections.synchronizedList(new ArrayList());
    protected PushPreferenceGroup rootGroup = null;
    /**
     * Epoch milliseconds. Starting at 0 guarantees the first request counts as expired.
     */
    protected long expiresAt = 0;
    /**
     * Stays null until the first retrieval, so getItemsForToken may only be called after
     * onSubscriptionsRetrieved.
     */
    private HashMap itemsByToken = null;

    private PushRequestTask requestTask = null;
    private PushTopicType topicType;

    public PushSubscriptionManager(PushTopicType topicType) {
        this.topicType = topicType;
    }

    /**
     * Maps each token to the items carrying it by rescanning every item for each item. The
     * contains check keeps each item once per list. Example: A and B with token t and C with u
     * give {t:[A,B], u:[C]}. Every item's token must be non-null for the equals call.
     */
    private HashMap groupItemsByToken(PushPreferenceGroup ppg) {
        HashMap hashMap = new HashMap();
        if (ppg != null) {
            String token;

            for (PushPreferenceItem itemA: (List<PushPreferenceItem>) collectItems(null, ppg)) {
                token = itemA.getToken();

                for (PushPreferenceItem itemB: (List<PushPreferenceItem>) collectItems(null, ppg)) {
                    if (itemB.getToken().equals(token)) {
                        if (hashMap.containsKey(token)) {
                            if (!((List)hashMap.get(token)).contains(itemB)) {
                                ((List)hashMap.get(token)).add(itemB);
                            }
                        }
                        else {
                            List arrayList = new ArrayList();
                            arrayList.add(itemB);
                            hashMap.put(token, arrayList);
                        }
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * Depth-first search by display name. It returns the group itself when its display name
     * matches. Otherwise it returns the first child in key order that matches, or the first hit
     * inside a nested group.
     */
    private PushPreferenceBase findPreference(PushPreferenceGroup ppg, String name) {
        PushPreferenceBase ppb = null;

        if (ppg != null) {
            ppb = ppg;
            PushPreferenceBase match = null;

            if (!ppg.getDisplayName().equals(name)) {
                for (Object key: ppg.getChildren().keySet()) {
                    PushPreferenceBase child = (PushPreferenceBase)ppg.getChildren().get(key);
                    if (child.getDisplayName().equals(name)) {
                        match = child;
                        break;
                    }
                    else if (child instanceof PushPreferenceGroup) {
                        PushPreferenceBase nestedMatch = findPreference((PushPreferenceGroup)child, name);
                        if (nestedMatch != null) {
                            match = nestedMatch;
                            break;
                        }
                    }
                }
                // With no match this becomes null, so the caller gets null rather than the group
                // searched.
                ppb = match;
            }
        }

        return ppb;
    }

    /**
     * Flattens every item under the group into one list, in key order and depth first. Null starts
     * a new list, and that same list is passed down through the recursion. Any child that is not
     * an item is cast to a group.
     */
    private List collectItems(List returnList, PushPreferenceGroup ppg) {
        List parameterList = returnList;

        if (parameterList == null) {
            parameterList = new ArrayList();
        }

        for (Object key: ppg.getChildren().keySet()) {
            PushPreferenceBase ppb = (PushPreferenceBase)ppg.getChildren().get(key);
            if (ppb instanceof PushPreferenceItem) {
                parameterList.add((PushPreferenceItem)ppb);
            }
            else {
                parameterList = collectItems(parameterList, (PushPreferenceGroup)ppb);
            }
        }

        return parameterList;
    }

    /**
     * Builds a string of tokens from default-enabled items, each followed by "#", for example
     * "a#b#". A visible subgroup adds only its first child, which must exist and be an item. A
     * hidden subgroup is walked completely.
     */
    private String collectEnabledTokens(PushPreferenceGroup ppg) {
        String tokenStringValue = "";

        for (Object key: ppg.getChildren().keySet()) {
            PushPreferenceBase ppb = (PushPreferenceBase)ppg.getChildren().get(key);
            if (ppb instanceof PushPreferenceItem) {
                PushPreferenceItem ppi = (PushPreferenceItem)ppb;
                String itemToken = ppi.getToken();
                if (ppi.isDefaultEnabled()) {
                    tokenStringValue = tokenStringValue + itemToken + "#";
                }
            }
            else {
                PushPreferenceGroup childGroup = (PushPreferenceGroup)ppb;
                if (childGroup.isVisible()) {
                    String firstItemKey = (String)childGroup.getChildren().firstKey();
                    String itemToken = ((PushPreferenceItem)childGroup.getChildren().get(firstItemKey)).getToken();
                    if (((PushPreferenceItem)childGroup.getChildren().get(firstItemKey)).isDefaultEnabled()) {
                        tokenStringValue = tokenStringValue + itemToken + "#";
                    }
                }
                else {
                    tokenStringValue = tokenStringValue + collectEnabledTokens(childGroup);
                }
            }
        }

        return tokenStringValue;
    }

    private void createRequestTask() {

        // Chooses the task and the request-queue tag for the topic type. The tag is kept so a
        // later request can cancel this one's queued network calls.
        switch (topicType) {
            case EDITORIAL:
                requestTask = new InHousePushRequest(this);

                jsonRequestTag = "in_house_push_json_request_tag";
                break;
            case SPORTS_TEAM:
            case SPORTS_MATCH:
                requestTask = new SportsPushRequest(this);

                jsonRequestTag = "sports_push_json_request_tag";
                break;
        }
    }

    // Interface PushSettings

    @Override
    public List getItemsForToken(String token) {
        // Returns null for a token that no item carries.
        return (List)itemsByToken.get(token);
    }

    @Override
    public PushPreferenceBase findPreferenceByName(String name) {
        return findPreference(rootGroup, name);
    }

    @Override
    public List getEnabledTokens() {
        // Gathers the token of every item whatever its default flag, keeping each token once, in
        // tree order.
        List enabledTokens = new ArrayList();

        if (getRootGroup() != null) {

            for (PushPreferenceItem item: (List<PushPreferenceItem>) collectItems(null, getRootGroup())) {
                if (!enabledTokens.contains(item.getToken())) {
                    enabledTokens.add(item.getToken());
                }
            }
        }

        return enabledTokens;
    }

    @Override
    public PushPreferenceGroup getRootGroup() {
        return rootGroup;
    }

    @Override
    public synchronized void requestSubscriptions(WeakReference listener) {
        Log.d(getLogTag(), "Retrieve push subscriptions for listener: " + listener);

        listeners.add(listener);

        // Compared in epoch milliseconds against the value set on the last successful retrieval.
        boolean expired = System.currentTimeMillis() > expiresAt;
        if (rootGroup == null || expired) {
            // A non-null task means an earlier request has not reported back yet, so its queued
            // calls are cancelled by tag before a new task replaces it.
            if (requestTask != null) {
                Log.d(getLogTag(), "cancelling old tasks (if any)...");
                RequestQueueManager.Companion.getInstance(MainApplication.getInstance()).cancelAll(jsonRequestTag);
            }

            createRequestTask();

            // The listener just added is notified once this task calls onSubscriptionsRetrieved.
            requestTask.start();
        }
        else if (rootGroup != null) {
            Log.d(getLogTag(), "subscriptions already available.");

            notifyListeners();
        }
    }

    // Interface SubscriptionListener

    @Override
    public void onSubscriptionsRetrieved(PushPreferenceGroup group) {
        // Clearing the task marks that no request is in flight.
        requestTask = null;
        rootGroup = group;

        // Rebuilt even when the group is null, which leaves an empty index.
        itemsByToken = groupItemsByToken(rootGroup);
        if (rootGroup != null) {
            Log.d(getLogTag(), "Subscriptions successfully retrieved.");
            // Cached subscriptions stay valid for six hours.
            expiresAt = System.currentTimeMillis() + 21600000;
        }
        else {
            Log.d(getLogTag(), "Unable to retrieve subscriptions.");
        }
        // Listeners are notified on failure too, and then receive a null group.
        notifyListeners();
    }

    public String getEnabledTokenString() {
        return rootGroup != null ? collectEnabledTokens(rootGroup) : "";
    }

    protected String getLogTag() {
        // Uses the runtime class, so subclasses log under their own name.
        return getClass().getSimpleName();
    }

    protected synchronized void notifyListeners() {

        // Iterating a synchronized list requires holding its lock, so concurrent adds wait until
        // the notification pass ends.
        synchronized (listeners) {
            Log.d(getLogTag(), "Notifying " + listeners.size() + " listeners.");

            for (WeakReference weakRef: (List<WeakReference>) listeners) {
                if (weakRef != null) {
                    SubscriptionListener listenerInstance = (SubscriptionListener)weakRef.get();
                    if (listenerInstance != null) {
                        Log.d(getLogTag(), "Notify " + listenerInstance);
                        listenerInstance.onSubscriptionsRetrieved(rootGroup);
                    }
                    else {
                        Log.d(getLogTag(), "Reference is lost.");
                    }
                }
                else {
                    Log.d(getLogTag(), "Reference was not set.");
                }
            }
            // Registrations are one-shot: every listener is dropped after one notification,
            // whether or not its reference was still live.
            listeners.clear();
        }
    }
}
