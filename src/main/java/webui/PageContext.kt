/*
 * Turns a page's JSON object into feature flags, titles and an optional audio request, all read
 * once at construction. parse walks every key and routes known ones to fields, "clip" to parseClip
 * and "bottomSheet" to parseBottomSheet. Unknown keys are ignored. Absent keys and a null object
 * leave the defaults in place. The result is logged at the end.
 */
package webui

import android.util.Log
import app.audio.AudioRequest
import org.json.JSONException
import org.json.JSONObject
import app.playlist.ChapterLookup
import app.util2.StringUtils
import java.io.Serializable

class PageContext(json: JSONObject?) : Serializable {

   @JvmField
   var isAudioPlaylistEnabled = false
   @JvmField
   var isGiftArticleEnabled = false
   var isAudioEnabled = false
      private set
   var audioRequest: AudioRequest? = null
      private set
   var isBottomSheetEnabled = false
      private set
   @JvmField
   var isCommentsEnabled = false
   @JvmField
   var isTextToSpeechEnabled = false
   @JvmField
   var isBookmarkEnabled = false
   @JvmField
   var isSharingEnabled = false
   @JvmField
   var isOfflineLibraryEnabled = false
   @JvmField
   var socialMediaTitle = ""
   @JvmField
   var documentId = ""
   @JvmField
   var headerTitle = ""
   @JvmField
   var url = ""

   /**
    * Kotlin runs initializers in declaration order, so this block must stay below the field
    * defaults, or those defaults would overwrite the parsed values.
    */
   init {
      parse(json)
   }

   /**
    * Parse the given JSONObject and extract the page context information, like headline and requests
    * for comments and textToSpeech etc.
    * @param json The JSONObject which keys we read out
    */
   private fun parse(json: JSONObject?) {
      if (json == null) {
         Log.e(TAG, "Could not to parse pageContext, JSONObject is null!")
         return
      }

      val it = json.keys()
      while (it.hasNext()) {
         val key = it.next()
         if (StringUtils.isEmpty(key) || key == null) continue

         // A JSONException is caught per key, so a malformed "clip" or "bottomSheet" skips only
         // that key while the rest still parse.
         try {
            when (key) {
               "isAudioPlaylistEnabled" -> isAudioPlaylistEnabled = json.optBoolean(key, false)
               "isOfflineLibraryEnabled" -> isOfflineLibraryEnabled = json.optBoolean(key, false)
               "isGiftArticleEnabled" -> isGiftArticleEnabled = json.optBoolean(key, false)
               "isCommentsEnabled" -> isCommentsEnabled = json.optBoolean(key, false)
               "isTextToSpeechEnabled" -> isTextToSpeechEnabled = json.optBoolean(key, false)
               "isBookmarkEnabled" -> isBookmarkEnabled = json.optBoolean(key, false)
               "isSharingEnabled" -> isSharingEnabled = json.optBoolean(key, false)
               "isAudioEnabled" -> isAudioEnabled = json.optBoolean(key, false)
               "headerTitle" -> headerTitle = json.optString(key, "")
               "socialMediaTitle" -> socialMediaTitle = json.optString(key, "")
               "documentId" -> documentId = json.optString(key, "")
               "url" -> url = json.optString(key, "")
               "clip" -> parseClip(json.getJSONObject(key))
               "bottomSheet" -> parseBottomSheet(json.getJSONObject(key))
            }
         } catch (e: JSONException) {
            Log.e(TAG, "Error parsing pageContext key $key: $e")
         }
      }
      logFields(json)
   }

   private fun parseClip(json: JSONObject) {
      // getString throws for a missing audioUrl, headline or posterUrl, which abandons the whole
      // clip and leaves audioRequest null; kicker falls back to "".
      val request = AudioRequest().apply {
         audioUrl = json.getString("audioUrl")
         headline = json.getString("headline")
         kicker = json.optString("kicker", "")
         posterUrl = json.getString("posterUrl")
      }

      // optJSONArray gives null when "chapters" is absent; a non-null pair from ChapterLookup
      // supplies times from first and titles from second.
      ChapterLookup.parseChapters(json.optJSONArray("chapters"))?.let { chapters ->
         request.chapterTitles = chapters.second
         request.chapterTimes = chapters.first
      }
      // The request is stored only after every required field has been read, so a partly filled
      // request is never kept.
      audioRequest = request
   }

   private fun parseBottomSheet(json: JSONObject) {
      // A missing or non-boolean "isEnabled" leaves the bottom sheet disabled.
      isBottomSheetEnabled = json.optBoolean("isEnabled", false)
   }

   private fun logFields(json: JSONObject) {
      // The log labels headerTitle as actionBarTitle and the bottom sheet flag as
      // isMagazineBottomSheetEnabled, and appends the whole raw JSON.
      Log.d(TAG, "parsed PageContext fields: actionBarTitle=$headerTitle" +
          ", socialMediaTitle=$socialMediaTitle" +
          ", documentId=$documentId" +
          ", isCommentsEnabled=$isCommentsEnabled" +
          ", isTextToSpeechEnabled=$isTextToSpeechEnabled" +
          ", isSharingEnabled=$isSharingEnabled" +
          ", isOfflineLibraryEnabled=$isOfflineLibraryEnabled" +
          ", isAudioPlaylistEnabled=$isAudioPlaylistEnabled" +
          ", isBookmarkEnabled=$isBookmarkEnabled" +
          ", isGiftArticleEnabled=$isGiftArticleEnabled" +
          ", url=$url" +
          ", isAudioEnabled=$isAudioEnabled" +
          ", audioRequest=$audioRequest" +
          ", isMagazineBottomSheetEnabled=$isBottomSheetEnabled" +
          " | original JSON: $json")
   }

   companion object {
      private const val TAG = "PageContext"
   }
}
