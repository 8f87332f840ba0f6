/*
 * Turns a JSON array of push-tag objects into a list of (tag, isSubscribed) pairs, logging each
 * tag it finds.
 */
package app.push;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushTagParser {

    public static final PushTagParser instance = new PushTagParser();

    private PushTagParser() {
    }

    /**
     * Pairs are kept in array order. Any JSONException, such as a non-array input or an element
     * without "tag" or "isSubscribed", stops parsing and returns the pairs collected so far. For
     * example, if the third element has no "isSubscribed", the list holds two pairs. Malformed
     * input never throws.
     */
    public final List parseTags(String pushTagsJson) {
        Intrinsics.checkNotNullParameter(pushTagsJson, "pushTagsJsonArrayStr");

        List tags = new ArrayList();
        try {
            JSONArray jSONArray = new JSONArray(pushTagsJson);
            int length = jSONArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);

                Intrinsics.checkNotNullExpressionValue(jSONObject, "getJSONObject(...)");

                String tag = jSONObject.getString("tag");

                Intrinsics.checkNotNullExpressionValue(tag, "getString(...)");
                boolean isSubscribed = jSONObject.getBoolean("isSubscribed");

                Log.d("FCM_LOGGING", "found push tag from onboarding: " + tag + " -> " + isSubscribed);
                tags.add(new Pair<>(tag, Boolean.valueOf(isSubscribed)));
            }
        } catch (JSONException e) {
            Log.e("FCM_LOGGING", "Exception when trying to parse push tags array from onboarding: " + e);
        }

        return tags;
    }
}
