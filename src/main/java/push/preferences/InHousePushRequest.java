package push.preferences;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import de.tordevo.android.app.spon.application.MainApplication;

import network.RequestQueueManager;
import subscriptions.PushRequestTask;
import subscriptions.SubscriptionListener;

/**
 * Loads the editorial push topics (JSON with "simple" and "channels") and reports the parsed tree.
 */
public class InHousePushRequest extends PushRequestTask {

    private static final String TAG = "InHousePushRequest";

    public InHousePushRequest(SubscriptionListener listener) {
        super(listener);
    }

    @Override
    public void start() {
        String url = MainApplication.getInstance().getProperty("push_topics_url");
        Log.d(TAG, "Requesting push topics from " + url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> listener.onSubscriptionsRetrieved(PushTopicParser.parseTopics(response)),
                error -> {
                    Log.d(TAG, "Push topics request failed: " + error);
                    listener.onSubscriptionsRetrieved(null);
                });
        request.setTag("in_house_push_json_request_tag");
        RequestQueueManager.Companion.getInstance(MainApplication.getInstance()).add(request);
    }
}
