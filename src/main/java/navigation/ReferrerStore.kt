package navigation

/**
 * Holds the url of the page the lower level WebView was opened from; the web clients set it when
 * they leave a page, and WebViewController hands it back to the page on resume.
 */
object ReferrerStore {
    var referrer: String? = null
}
