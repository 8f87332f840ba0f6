package webui

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.EnumMap

class WebPageViewModel : ViewModel() {

   private val pageContexts = EnumMap<WebViewInstance, MutableLiveData<PageContext>>(WebViewInstance::class.java)
   private val latestPageContext = MutableLiveData<PageContext>()

   private val bookmarkStatuses = EnumMap<WebViewInstance, MutableLiveData<Boolean>>(WebViewInstance::class.java)
   private val currentBookmarkStatus = MutableLiveData<Boolean>()
   private val thirdNavigationLevel = MutableLiveData<Boolean>()

   private val accessToken = MutableLiveData<String>()
   private val searchActive = MutableLiveData<Boolean>()

   fun getAccessToken():LiveData<String> {
      return accessToken
   }

   /**
    * get the bookmark status for the corresponding WebViewInstance
    * @param webViewInstance the WebViewInstance for which we want to get the bookmark status
    * @return the bookmark status for the given WebViewInstance
    */
   fun getBookmarkStatus(webViewInstance: WebViewInstance): LiveData<Boolean>? {
      Log.d(TAG, "getBookmarkStatus for $webViewInstance")
      return if (!bookmarkStatuses.containsKey(webViewInstance)) {
         null
      } else bookmarkStatuses[webViewInstance]
   }

   /**
    * Get the pageContext from the corresponding WebViewInstance
    * @param webViewInstance the WebViewInstance for which we want to get the pageContext
    * @return the pageContext for the given WebViewInstance
    */
   fun getPageContext(webViewInstance: WebViewInstance): LiveData<PageContext>? {
      Log.d(TAG, "getPageContext for $webViewInstance")
      return if (!pageContexts.containsKey(webViewInstance)) {
         null
      } else pageContexts[webViewInstance]
   }

   fun getCurrentBookmarkStatus(): LiveData<Boolean> {
      return currentBookmarkStatus
   }

   fun getLatestPageContext(): LiveData<PageContext> {
      return latestPageContext
   }

   fun getSearchActive(): LiveData<Boolean> {
      return searchActive
   }

   fun getThirdNavigationLevel(): LiveData<Boolean> {
      return thirdNavigationLevel
   }

   fun setAccessToken(token:String?) {
      accessToken.setValue(token)
   }
   /**
    * set the bookmark status for the given WebViewInstance
    * @param webViewInstance the WebViewInstance for which we want to set the bookmark status
    * @param status the bookmark status for the given WebViewInstance
    */
   fun setBookmarkStatus(webViewInstance: WebViewInstance, status: Boolean) {
      Log.d(TAG, "setBookmarkStatus for $webViewInstance")
      if (bookmarkStatuses[webViewInstance] == null)
      {
         Log.d(TAG, "...initialize MutableLiveData<Boolean> (bookmarkStatus) for $webViewInstance")
         bookmarkStatuses[webViewInstance] = MutableLiveData<Boolean>()
      }
      bookmarkStatuses[webViewInstance]!!.setValue(status)
   }

   fun setSearchActive(active: Boolean) {
      searchActive.setValue(active)
   }

   fun setThirdNavigationLevel(isThird: Boolean) {
      thirdNavigationLevel.setValue(isThird)
   }

   fun setCurrentBookmarkStatus(isBookmarked: Boolean) {
      currentBookmarkStatus.setValue(isBookmarked)
   }

   fun setLatestPageContext(newPageContext: PageContext) {
      latestPageContext.setValue(newPageContext)
   }

   /**
    * set the pageContext for the given WebViewInstance
    * @param webViewInstance the WebViewInstance for which we want to set the pageContext
    * @param newPageContext the pageContext for the given WebViewInstance
    */
   fun setPageContext(webViewInstance: WebViewInstance, newPageContext: PageContext) {
      Log.d(TAG, "setPageContext for $webViewInstance")
      if (pageContexts[webViewInstance] == null)
      {
         Log.d(TAG, "..initialize MutableLiveData<PageContext> for $webViewInstance")
         pageContexts[webViewInstance] = MutableLiveData<PageContext>()
      }

      pageContexts[webViewInstance]!!.setValue(newPageContext)
   }

   companion object {
      private const val TAG = "WebPageViewModel"
   }

}
