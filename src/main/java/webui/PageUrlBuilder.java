/*
 * Builds JSON message strings whose "id" names an action, plus any document fields. A
 * JSONException is logged under the JavascriptCalls tag, and the object built so far is still
 * serialized and returned.
 */
package webui;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageUrlBuilder {
    public static final PageUrlBuilder INSTANCE = new PageUrlBuilder();

    private PageUrlBuilder() {
    }

    public final String addDocumentAudioToPlaylistPayload() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", "AddDocumentAudioToPlaylist");
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing AddDocumentAudioToPlaylist payload: " + e.getMessage());
        }
        String payload = jsonObject.toString();
        Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
        return payload;
    }

    /**
     * True yields DeleteBookmark and false yields AddBookmark, e.g. ("42", true) gives
     * {"id":"DeleteBookmark","documentId":"42"}. JSONObject.put removes the key when the value is
     * null, so a null docId leaves documentId out of the payload.
     */
    public final String bookmarkStatusPayload(String docId, boolean z) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", z ? "DeleteBookmark" : "AddBookmark");
            jsonObject.put("documentId", docId);
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing bookmark status payload: " + e.getMessage());
        }
        String payload = jsonObject.toString();
        Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
        return payload;
    }

    /**
     * A null argument leaves its key out of the payload rather than writing a JSON null.
     */
    public final String createGiftArticlePayload(String docId, String urlAudioDocument) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", "CreateGiftArticle");
            jsonObject.put("documentId", docId);
            jsonObject.put("documentUrl", urlAudioDocument);
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing CreateGiftArticle payload: " + e.getMessage());
        }
        String payload = jsonObject.toString();
        Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
        return payload;
    }
}
