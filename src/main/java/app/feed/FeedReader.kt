/*
 * Downloads an RSS-style XML feed with an HTTP GET and turns each item element into a FeedItem.
 * readItems opens one lazily created connection and streams it into an XmlPullParser. It fills the
 * current item from the child tags it recognises and appends that item when the item element
 * closes. Parsing stops at the end of the document or when the channel element closes. The finally
 * block then releases the connection whether parsing succeeded or failed.
 */
package app.feed

import android.util.Log
import android.util.Xml
import app.preferences.AppPreferences
import app.util.FeatureToggles
import app.util2.FeatureFlags
import de.tordevo.android.app.spon.application.MainApplication
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.net.HttpURLConnection
import org.xmlpull.v1.XmlPullParser

@Suppress("unused", "UNUSED_PARAMETER")
class FeedReader(private val feedUrl: String) {

    /**
     * Held between openConnection and closeConnection; null means no connection is open, so
     * openConnection creates one and closeConnection does nothing.
     */
    private var connection: HttpURLConnection? = null
    /**
     * Parsed once at construction, so a malformed feedUrl makes the constructor throw a
     * RuntimeException wrapping the MalformedURLException rather than failing later inside
     * readItems.
     */
    private val url: URL = try {
        URL(feedUrl)
    } catch (e: MalformedURLException) {
        throw RuntimeException(e)
    }

    /**
     * Closes the input stream, then the error stream even if the first close throws; an
     * IOException is only logged. The field is cleared and the connection disconnected in the
     * outer finally, so a later openConnection builds a fresh connection.
     */
    private fun closeConnection() {
        connection?.let {
            try {
                try {
                    it.inputStream?.close()
                } finally {
                    it.errorStream?.close()
                }
            } catch (exc: IOException) {
                Log.e("FeedReader", "exception cleaning up FeedReader connection: $exc")
            } finally {
                connection = null
                it.disconnect()
            }
        }
    }

    /**
     * Creates a connection only when none is held, so repeated calls reuse it; 1000 * 120 gives
     * 120000 ms, two minutes each for the connect and read timeouts.
     */
    private fun openConnection() {
        if (connection == null) {
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 1000 * 120
                readTimeout = 1000 * 120
                setRequestProperty("User-Agent", FeatureFlags.buildUserAgent(MainApplication.getInstance()))
                requestMethod = "GET"
                doInput = true
            }
        }
    }

    /**
     * Any IOException from connecting or fetching the body is wrapped in a RuntimeException, which
     * the Throwable catch in readItems logs.
     */
    private fun openStream(): InputStream =
            try {
                openConnection()
                connection!!.inputStream
            } catch (exc: IOException) {
                throw RuntimeException(exc)
            }

    // Swaps the small thumbnail variant of an image URL for the panorama variant.
    private fun toPanoUrl(url: String): String = url.replace("-thumbsmall-", "-panoV9-", false)

    /**
     * @return [List] of [FeedItem]
     */
    fun readItems(): List<FeedItem> {
        if (AppPreferences.isBaseFlagEnabled())
            FeatureToggles.doNothing()

        val parser = Xml.newPullParser()
        val result = mutableListOf<FeedItem>()
        // Item currently being filled; tags that appear before the first item start, such as
        // channel metadata, are ignored while this is still null.
        var theItem: FeedItem? = null
        // Set when the channel element closes, ending the loop even if more events remain.
        var feedEnded = false

        try {
            // The encoding is passed explicitly as UTF-8 instead of being left for the parser to
            // detect.
            parser.setInput(openStream(), "UTF-8")

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT && !feedEnded) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val tagName = parser.name
                        // Tag names compare case-insensitively, so Item or ITEM also start a new
                        // item; an unfinished item is replaced without being added.
                        if (tagName.equals("item", true)) {
                            theItem = FeedItem()
                        } else {
                            theItem?.apply {
                                when {
                                    tagName.equals("link", true) -> {
                                        // The link text is stored in summary. nextText reads
                                        // through the element's end tag, so the loop never sees
                                        // that END_TAG.
                                        summary = parser.nextText()
                                    }
                                    tagName.equals("description", true) -> {
                                        setDescription(parser.nextText())
                                    }
                                    tagName.equals("pubDate", true) -> {
                                        setPublishedDate(parser.nextText())
                                    }
                                    tagName.equals("title", true) -> {
                                        setHeadlineRaw(parser.nextText())
                                    }
                                    tagName.equals("topic", true) -> {
                                        setKicker(parser.nextText())
                                    }
                                    tagName.equals("heading", true) -> {
                                        setSource(parser.nextText())
                                    }
                                    tagName.equals("category", true) -> {
                                        // The category text becomes the thumbnail; a repeated tag
                                        // overwrites the earlier value.
                                        thumbnail = parser.nextText()
                                    }
                                    tagName.equals("guid", true) -> {
                                        id = parser.nextText()
                                    }
                                    // Only enclosures whose type is image/jpeg in any case are
                                    // used; their url is rewritten by toPanoUrl and passed to
                                    // setFallbackTime.
                                    tagName.equals("enclosure", true) -> {
                                        val type = parser.getAttributeValue(null, "type")
                                        if (type != null && "image/jpeg".equals(type, true)) {
                                            parser.getAttributeValue(null, "url")?.let { url: String ->
                                                setFallbackTime(toPanoUrl(url))
                                            }
                                        }
                                    }
                                    // panoV9 text always overwrites timeLabel, but videopanoplayer
                                    // text fills it only while it is null. A panoV9 value
                                    // therefore wins in either order, and other names are ignored.
                                    tagName.equals("type", true) -> {
                                        val name = parser.getAttributeValue(null, "name")
                                        if (name != null && "panoV9".equals(name, true)) {
                                            parser.nextText()?.let {
                                                timeLabel = it
                                            }
                                        } else if (name != null && "videopanoplayer".equals(name, true)) {
                                            parser.nextText()?.let {
                                                if (timeLabel == null) {
                                                    timeLabel = it
                                                }
                                            }
                                        }
                                    }
                                    tagName.equals("access", true) -> {
                                        val premium = parser.nextText()
                                        // Both paid and conditional access set isFlagged; any
                                        // other value, including empty text, clears it.
                                        isFlagged = "paid".equals(premium, true) || "conditional".equals(premium, true)
                                    }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        parser.name.let {
                            when {
                                // Adds the item being built when its end tag arrives; theItem is
                                // not reset here, and the next item start creates a new one.
                                it.equals("item", true) && theItem != null -> {
                                    result += theItem
                                }
                                // Closing the channel ends parsing early, so nothing after it is
                                // read.
                                it.equals("channel", true) -> {
                                    feedEnded = true
                                }
                            }
                        }
                    }
                }
                // Advances to the next event; after a nextText call this moves past the end tag it
                // already consumed.
                event = parser.next()
            }
        } catch (exc: Throwable) {
            Log.e("FeedReader", "unable to read feed.", exc)
        } finally {
            closeConnection()
        }
        return result
    }

    companion object
}
