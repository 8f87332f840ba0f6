/*
 * Posts store purchases to a remote add endpoint and returns the token that the service sends
 * back. addPurchase builds the URL, opens an authenticated POST connection and writes a
 * Base64-wrapped receipt JSON. It then reads the whole response, gzipped or not, and on HTTP 200
 * parses its "token" field; addPurchases repeats this for a list. The connection and response
 * stream live in two instance fields that openPostConnection and addPurchase set and closeStreams
 * clears in a finally block, so calls on one instance must not overlap. Callers see every failure
 * only as an empty token.
 */
package billing

import android.util.Base64
import android.util.Log
import app.preferences.AppPreferences
import app.util.FeatureToggles
import app.util.UrlUtils
import app.premium.ApiCredentials
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util2.FeatureFlags
import app.util2.StringUtils
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import org.json.JSONException
import org.json.JSONObject

class ServiceHandler {

    /**
     * Set by openPostConnection and nulled by closeStreams. addPurchase dereferences it with !!,
     * so it must be opened first.
     */
    private var connection: HttpURLConnection? = null
    /**
     * Either the input stream or the error stream of connection, possibly wrapped in a
     * GZIPInputStream. closeStreams closes and clears it.
     */
    private var responseStream: InputStream? = null

    /**
     * Returns the token from a 200 response. It returns "" for any other status, for an unparsable
     * body or for any exception, because purchaseToken only changes after extractToken succeeds.
     */
    suspend fun addPurchase(purchase: PurchaseData, accessToken: String? = null): String = withContext(Dispatchers.IO){
        if (AppPreferences.isBaseFlagEnabled()) {
            FeatureToggles.doNothing()
        }
        var purchaseToken = ""

        try {
            // With a null or empty accessToken the URL carries only the domain parameter.
            val url = buildUrlWithToken(accessToken)
            // The regex masks the token in the logged URL: "...?accesstoken=abc&domain=d" is
            // logged as "...?accesstoken=***&domain=d".
            Log.d("In_App_Purchase_Logging", "Adding purchase to plenigo" +
                    (if (StringUtils.isNullOrEmpty(accessToken)) " (w/o accessToken)" else " with accessToken") +
                    ", api == ${url.replace(Regex("accesstoken=[^&]*"), "accesstoken=***")}, productId == " + purchase.productId +
                    ", packageName == " + purchase.packageName +
                    ", purchaseToken == " + purchase.purchaseToken)

            // open connection and add Auth-Header for plenigo requests
            openPostConnection(url)

            /* write to OutputStream */
            val writer = BufferedWriter(OutputStreamWriter(BufferedOutputStream(connection!!.outputStream)))

            /* compose json message and send it via POST */
            val purchaseJson = buildReceiptJson(purchase)
            writer.write(purchaseJson)
            // flush pushes the buffered JSON to the connection before responseCode is read, so the
            // request body is actually sent.
            writer.flush()

            // Reading responseCode waits for the reply. Only exactly 200 counts as success, so a
            // 201 is read from inputStream but still yields an empty token.
            val responseCode = connection!!.responseCode
            val isOK = responseCode == HttpURLConnection.HTTP_OK
            // Codes 100 to 399 are read from inputStream, and anything else, such as 404 or 500,
            // from errorStream, because getInputStream throws for error codes.
            if (responseCode in 100..399) {
                responseStream = connection!!.inputStream
            } else {
                responseStream = connection!!.errorStream
            }
            // The request sets Accept-Encoding: gzip itself, so the body is unpacked here when the
            // server answers with gzip.
            if (connection!!.contentEncoding == "gzip") {
                Log.d("In_App_Purchase_Logging", "found gzip encoding: wrapping in GZIPInputStream.")
                responseStream = GZIPInputStream(responseStream)
            }

            val bufferedInput = BufferedInputStream(responseStream)
            val inputStreamReader = InputStreamReader(bufferedInput)
            val reader = BufferedReader(inputStreamReader)
            val responseActivation = StringBuffer()
            var inputLine: String?
            do {
                inputLine = reader.readLine()
                if (inputLine == null) {
                    break
                }
                responseActivation.append("$inputLine\n")
            } while (true)
            reader.close()
            inputStreamReader.close()

            Log.d("In_App_Purchase_Logging", "Response of adding purchase to Plenigo: " + responseCode + ", "
                    + responseActivation)

            if (isOK) {
                // extractToken throws if the body is not JSON or lacks a "token" string. The catch
                // below then leaves purchaseToken as "".
                purchaseToken = extractToken(responseActivation.toString())

                /* Debugging-Log: inform crashlytics about Success of adding an IAP to plenigo to inspect the API-Call-Params */
                FirebaseCrashlytics.getInstance().log("E/Plenigo-add-API call-params: "
                        + StringUtils.truncate(purchaseJson))
                // The success case is also recorded as a Throwable, and the truncated request JSON
                // is logged just before it.
                FirebaseCrashlytics.getInstance().recordException(Throwable("Successfully added In-App-Purchase to Plenigo."))
            } else {
                /* Debugging-Log: inform crashlytics about Error occurring when adding an IAP to plenigo including the API-Call-Params */
                FirebaseCrashlytics.getInstance().log("E/Plenigo-add-API call-params: "
                        + StringUtils.truncate(purchaseJson))
                FirebaseCrashlytics.getInstance().recordException(Exception("Received non-OK status code when trying to add In-App-Purchase "
                        + "to Plenigo: response == $responseActivation, code = $responseCode"))
            }
        } catch (e: Exception) {
            // Malformed URL, I/O, timeout and JSON errors all end here, so the method still
            // returns normally.
            Log.e("In_App_Purchase_Logging", "exception adding purchase to Plenigo via HttpsURLConnection: $e")
        } finally {
            Log.d("In_App_Purchase_Logging", "cleaning up plenigo api manager...")
            // Runs on every path, so both fields are cleared before the next call.
            closeStreams()
        }
        purchaseToken
    }

    /**
     * Posts each purchase in order and keeps going after a failure. It returns false if any call
     * gave an empty token, and true otherwise, including for an empty list.
     */
    suspend fun addPurchases(purchases: List<PurchaseData>, accessToken: String?): Boolean {
        var allSuccessful = true
        for (purchase in purchases) {
            val responseToken = withContext(Dispatchers.IO) { addPurchase(purchase, accessToken) }
            if(StringUtils.isNullOrEmpty(responseToken)){
                allSuccessful = false
            }
        }
        return allSuccessful
    }

    /**
     * An IOException from closing is only logged, and both fields are nulled afterwards either
     * way.
     */
    private fun closeStreams() {
        /* close inputStream */
        try {
            responseStream?.close()
            connection?.errorStream?.close()
        } catch (e: IOException) {
            Log.e("In_App_Purchase_Logging", "Exception cleaning up streams and connections in PlenigoApiManager: $e")
        }
        responseStream = null
        connection = null
    }

    /**
     * Example with base URL U and domain string D: a null token gives "U?domain=D", and token
     * "abc" gives "U?accesstoken=abc&domain=D".
     */
    private fun buildUrlWithToken(token: String?): String {
        var url = UrlUtils.getPlenigoAddUrl()
        /* append domain info */
        url =
            if (StringUtils.isNullOrEmpty(token)) "$url?domain=${MainApplication.getInstance().getString(R.string.domain_for_customer_management)}"
            else "$url?accesstoken=$token&domain=${MainApplication.getInstance().getString(R.string.domain_for_customer_management)}"
        return url
    }

    /**
     * Puts the purchase fields in a JSON object, Base64-encodes it without line breaks and nests
     * it as "receipt" next to "type": "google". A null field is left out, because put with a null
     * value removes the key. On a JSONException the partly filled outer object is still returned.
     */
    private fun buildReceiptJson(purchase: PurchaseData) : String {
        val sb = StringBuilder()
        val base64 = JSONObject()
        val receiptJson = JSONObject()
        Log.d("In_App_Purchase_Logging", "composing purchase: ${purchase.packageName} | " +
                "${purchase.productId} | ${purchase.purchaseToken}")
        try {
            receiptJson.put("packageName", purchase.packageName)
            receiptJson.put("productId", purchase.productId)
            receiptJson.put("purchaseToken", purchase.purchaseToken)
            val base64encoded = Base64.encodeToString(receiptJson.toString().toByteArray(),
                Base64.NO_WRAP)
            base64.put("type", "google")
            base64.put("receipt", base64encoded)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return sb.append(base64.toString()).toString()
    }

    /**
     * Joins the fixed client prefix and the credential text with a colon, the user:password form
     * that Basic auth encodes.
     */
    private fun buildFullAuthKey(): String {
        return "DemoClient:" + ApiCredentials.INSTANCE.buildText()
    }

    /**
     * Must run before addPurchase uses connection. connect() can throw IOException, and the 120000
     * ms timeouts allow up to two minutes for connecting and for each read.
     */
    @Throws(IOException::class)
    private fun openPostConnection(urlString: String?) {
        val url = URL(urlString)

        /* set up connection, put Basic auth in header and header property "Content-Type" to "application/json" */connection = url.openConnection() as HttpURLConnection
        connection!!.requestMethod = "POST"
        connection!!.readTimeout = 120000
        connection!!.connectTimeout = 120000
        connection!!.addRequestProperty("User-Agent", FeatureFlags.buildUserAgent(MainApplication.getInstance()))
        connection!!.addRequestProperty("Accept-Encoding", "gzip")
        connection!!.setRequestProperty("Authorization", "Basic " +
                Base64.encodeToString(buildFullAuthKey().toByteArray(), Base64.NO_WRAP))
        connection!!.addRequestProperty("Content-Type", "application/json")
        connection!!.instanceFollowRedirects = true
        connection!!.doOutput = true
        connection!!.connect()
    }

    @Throws(JSONException::class)
    private fun extractToken(input: String?): String {
        // Throws JSONException when the body is not a JSON object or has no "token" string.
        return JSONObject(input).getString("token")
    }

    companion object
}
