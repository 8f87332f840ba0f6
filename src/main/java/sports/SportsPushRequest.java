package sports;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import de.tordevo.android.app.spon.application.MainApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestQueueManager;
import push.preferences.PushPreferenceGroup;
import push.preferences.PushPreferenceItem;
import subscriptions.PushRequestTask;
import subscriptions.SubscriptionListener;

/**
 * Loads the sports push topics and reports them as a tree: one group for teams and one for
 * matches. The JSON holds {"teams": [{name, token}], "matches": [{name, token}]}; the tokens carry
 * the SPORTS_TEAM ("te") and SPORTS_MATCH ("ma") prefixes.
 */
public class SportsPushRequest extends PushRequestTask {

    private static final String TAG = "SportsPushRequest";

    public SportsPushRequest(SubscriptionListener listener) {
        super(listener);
    }

    @Override
    public void start() {
        String url = MainApplication.getInstance().getProperty("sports_push_topics_url");
        Log.d(TAG, "Requesting sports push topics from " + url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> listener.onSubscriptionsRetrieved(parseTopics(response)),
                error -> {
                    Log.d(TAG, "Sports push topics request failed: " + error);
                    listener.onSubscriptionsRetrieved(null);
                });
        request.setTag("sports_push_json_request_tag");
        RequestQueueManager.Companion.getInstance(MainApplication.getInstance()).add(request);
    }

    static PushPreferenceGroup parseTopics(JSONObject json) {
        PushPreferenceGroup root = new PushPreferenceGroup(null, "Tor-Alarm", true, true);
        try {
            addGroup(root, "sports_teams_group", "Teams", json.optJSONArray("teams"));
            addGroup(root, "sports_matches_group", "Spiele", json.optJSONArray("matches"));
        } catch (JSONException e) {
            Log.d(TAG, "jsonException when parsing sports push topics: " + e.getMessage());
        }
        return root;
    }

    private static void addGroup(PushPreferenceGroup root, String key, String name, JSONArray items) throws JSONException {
        PushPreferenceGroup group = new PushPreferenceGroup(root, name, true, true);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String token = item.getString("token");
                PushPreferenceItem ppi = new PushPreferenceItem(item.getString("name"), false);
                ppi.setToken(token);
                group.addPreference(token, ppi);
            }
        }
        if (group.getChildCount() > 0) {
            root.addPreference(key, group);
        }
    }
}
