/*
 * Sends one batch of queued events for a session type to the collection server and reports the
 * result to that type's TrackingSession. run builds a JSON request through PayloadBuilder, gzips
 * and Base64-encodes it into an "ae" form field and POSTs it. It then parses the JSON response for
 * a config code and, in debug mode, for notify and error codes. Results map to session callbacks:
 * onDispatchComplete after HTTP 200, a build failure or a dry run; reenqueueEvents for other
 * statuses and most exceptions; mergeAndDispatch for other IOExceptions and AssertionErrors. The
 * three static maps are filled in the static initializer and only read afterwards.
 */
package app.tracking;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EventDispatcher implements Runnable {
    private final Context context;
    private final JSONArray events;
    private final SessionType sessionType;
    /**
     * Passed unchanged to mergeAndDispatch when sending fails with an IOException or
     * AssertionError; this class reads it nowhere else.
     */
    private final boolean reenqueueOnError;

    /**
     * Keyed by ConfigCode.code, so a status string such as "C1" leads straight to its ConfigCode;
     * the raw map type means every get needs a cast.
     */
    private static HashMap configCodes;
    /**
     * Notify and error texts are used only for logging, by handleStatusCodes in debug mode.
     */
    private static HashMap notifyMessages;
    private static HashMap errorMessages;

    EventDispatcher(Context context, JSONArray events, SessionType sessionType, boolean reenqueueOnError) {
        this.events = events;
        this.context = context;
        this.sessionType = sessionType;
        this.reenqueueOnError = reenqueueOnError;
    }

    /**
     * Passes at most one config code to the session through processCode. Nothing happens when the
     * status array is missing, holds no C-prefixed entry, or holds a code that is not in
     * configCodes.
     */
    private void handleConfigCode(JSONObject response) {
        DebugLog.logInfo("Checking for C-Codes");

        JSONArray status = response.optJSONArray("status");
        if (status != null) {
            String configCode = null;
            // Scanning from the end makes the last C entry win: for ["N1","C2","C1"] the loop
            // stops at index 2 and C1 is used, while C2 is ignored.
            for (int index = status.length() - 1; index >= 0; --index) {
                String statusCode = status.optString(index);
                if (statusCode.startsWith("C")) {
                    configCode = statusCode;
                    break;
                }
            }

            if (configCode == null || !configCodes.containsKey(configCode)) {
                DebugLog.logInfo("No C-Code found.");
                return;
            }

            ConfigCode code = (ConfigCode)configCodes.get(configCode);
            Logger.debug(String.format("<%s> Received config code: " + code.code + " (" + code.description + ")", this.sessionType.value));

            // The session is fetched by type from BaseSession on each callback; the dispatcher
            // keeps no reference to it.
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.processCode(code);
        }
    }

    /**
     * Only logs. Each status entry is looked up in both message maps separately, and codes found
     * in neither, such as C-codes, are skipped. The server's "debug" object is printed afterwards.
     */
    private void handleStatusCodes(JSONObject response) {
        JSONArray status = response.optJSONArray("status");
        if (status != null) {
            for (int index = 0; index < status.length(); ++index) {
                String statusCode = status.optString(index);

                String msg = (String)notifyMessages.get(statusCode);

                if (msg != null) {
                    Logger.verbose(String.format("<%s> Received notify code: " + statusCode + " - " + msg, this.sessionType.value));
                }

                msg = (String)errorMessages.get(statusCode);

                if (msg != null) {
                    Logger.error(String.format("<%s> Error: " + statusCode + " - " + msg, this.sessionType.value));
                }
            }
        }

        JSONObject debugInfo = response.optJSONObject("debug");
        if (debugInfo != null) {
            JSONArray logs = debugInfo.optJSONArray("log");
            // Removing "log" prints the debug object without it, and the log lines are printed one
            // per entry below. This changes the response object, which run has already logged by
            // this point.
            debugInfo.remove("log");

            try {
                Logger.verbose("Server debug information:");
                // A formatting failure is ignored and does not stop the log lines below.
                Logger.verbose(debugInfo.toString(2));
            } catch (Exception exc) {

            }

            if (logs != null) {
                try {
                    Logger.verbose("Server logging information:");

                    for (int index = 0; index < logs.length(); ++index) {
                        // A failing entry ends the remaining lines through the empty catch without
                        // affecting the dispatch.
                        Logger.verbose(logs.getString(index));
                    }
                } catch (Exception exc) {

                }
            }
        }
    }

    @Override
    public void run() {
        Logger.info(String.format("<%s> Initiating dispatching of " + this.events.length() + " events.", this.sessionType.value));

        // The empty object is only a placeholder; both catches return, so the request that gets
        // sent is always the built one.
        JSONObject request = new JSONObject();
        try {
            PayloadBuilder builder = new PayloadBuilder(this.context, this.sessionType);
            // Any exception while building ends the dispatch with onDispatchComplete, so these
            // events are neither sent nor re-enqueued.
            request = builder.addApplication().addClient().addLibrary().addStats().addEvents(this.events).build();
        } catch (JSONException exc) {
            Logger.error(String.format("<%s> " + exc + " when creating json request for event dispatching" + exc.getMessage(), this.sessionType.value));
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.onDispatchComplete();
            return;
        } catch (Exception exc) {
            Logger.error(String.format("<%s> " + exc + " when creating json request for event dispatching" + exc.getMessage(), this.sessionType.value));
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.onDispatchComplete();
            return;
        }

        String jsonPayload = request.toString();
        // The payload is joined into a format string, so each % is doubled to keep String.format
        // from reading it as a conversion; the response body is treated the same way below.
        Logger.verbose(String.format("<%s> JSON payload: " + jsonPayload.replace("%", "%%"), this.sessionType.value));

        try {
            String sessionTypeUrl;
            if (this.sessionType == SessionType.OEWA) {
                sessionTypeUrl = "https://at.iocnt.net/tx.io";
            }
            else if (this.sessionType == SessionType.SZM) {
                sessionTypeUrl = "https://de.ioam.de/tx.io";
            }
            else {
                // This RuntimeException is caught by the last catch below, which re-enqueues the
                // events.
                throw new RuntimeException(String.format("<%s> There is no send events URL defined for sessiontype " + this.sessionType.value, this.sessionType.value));
            }

            // An app string resource "daltalix_szm_event_url" or "daltalix_oewa_event_url"
            // replaces the fixed endpoint chosen above.
            sessionTypeUrl = ConfigUrls.fromSetting(this.context, this.sessionType, "event", sessionTypeUrl);
            DebugLog.logInfo("Sending request to " + sessionTypeUrl);

            URL url = new URL(sessionTypeUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send a request body, and it then uses POST.
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gzipped first, then Base64-encoded into out without line breaks. Closing
            // the try block writes the gzip trailer and the final Base64 padding, so out is
            // complete only after this block.
            try (OutputStream gzip = new GZIPOutputStream(new Base64OutputStream(out,Base64.NO_WRAP))) {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                gzip.write(jsonPayload.getBytes());
                gzip.flush();
            }

            // Base64 output can contain +, / and =, which URL encoding escapes so the form field
            // decodes back intact; for example, "ab+/=" becomes "ab%2B%2F%3D".
            String payload = "ae=" + URLEncoder.encode(out.toString("UTF-8"), "UTF-8");

            DebugLog.logInfo("HTTP Body: " + "\n" + payload + "\n");

            // A dry run stops after encoding: nothing is written, and the session gets the same
            // onDispatchComplete as after a successful send.
            if (BuildConfig.DRY_RUN) {
                DebugLog.logInfo("SUCCESS. DRY_RUN enabled. Nothing sent!");
                TrackingSession session = BaseSession.getSession(this.sessionType).session;
                session.onDispatchComplete();
                return;
            }

            int statusCode;
            StringBuilder sb = new StringBuilder();
            try {
                // Writing the body sends the request, and the stream is closed before the status
                // is read.
                try (OutputStream outputStream = conn.getOutputStream()) {
                    outputStream.write(payload.getBytes("UTF-8"));
                    outputStream.flush();
                }

                statusCode = conn.getResponseCode();
                // an error status (4xx, 5xx) has its body in the error stream
                InputStream in = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                }
            } finally {
                // disconnect runs even when writing, reading the status or reading the body
                // throws.
                conn.disconnect();
            }

            // Only exactly 200 counts as success; any other status, including another 2xx such as
            // 204, re-enqueues the batch. The body is still parsed below in both cases.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Logger.debug(String.format("<%s> HTTP status code: " + statusCode, this.sessionType.value));
                Logger.info(String.format("<%s> Events successfully dispatched!", this.sessionType.value));
                TrackingSession session = BaseSession.getSession(this.sessionType).session;
                session.onDispatchComplete();
            } else {
                Logger.warn(String.format("<%s> Dispatching failed! Bad HTTP status code: " + statusCode, this.sessionType.value));
                Logger.debug(String.format("<%s> Reenqueuing events for later dispatching.", this.sessionType.value));
                TrackingSession session = BaseSession.getSession(this.sessionType).session;
                session.reenqueueEvents(this.events);
            }

            String responseBody = sb.toString();

            // The body is parsed whatever the status, so a config code in an error response is
            // still applied. An empty body makes nextValue throw JSONException, and a top-level
            // array fails the cast and reaches the generic catch.
            try {
                JSONTokener tokener = new JSONTokener(responseBody);
                JSONObject decodedResponse = (JSONObject) tokener.nextValue();

                this.handleConfigCode(decodedResponse);

                DebugLog.logInfo("Response: " + "\n" + decodedResponse.toString(2));

                // Config codes are handled in every mode, but status and debug output from the
                // server is logged only in debug mode.
                if (BaseSession.isDebug()) {
                    this.handleStatusCodes(decodedResponse);
                }

            } catch (JSONException exc) {
                Logger.info(String.format("<%s> Could not parse response into JSONObject. Response body was: " + responseBody.replace("%", "%%"), this.sessionType.value));
            } catch (Exception exc) {
                Logger.warn(String.format("<%s> " + exc + " when parsing json response for event dispatching" + exc.getMessage(), this.sessionType.value));
            }

            // Each header value is preceded by ", " and the first " = , " is collapsed, so a
            // header with values a and b prints "Key = a, b"; an entry with a null key keeps its
            // leading comma.
            if (BuildConfig.LOG_RESPONSE_HEADERS) {
                StringBuilder response = new StringBuilder();
                response.append("Response: ");
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                    StringBuilder hb = new StringBuilder();
                    if (header.getKey() != null)
                        hb.append(header.getKey() + " = ");
                    for (String s : header.getValue()) {
                        hb.append(", ");
                        hb.append(s);
                    }
                    response.append(hb.toString().replaceFirst(" = , ", " = "));
                    response.append("\n");
                }
                Logger.info(response.toString());
            }
        } catch (MalformedURLException exc) {
            // MalformedURLException and UnknownHostException are subclasses of IOException, so
            // they must be caught before it; both re-enqueue instead of calling mergeAndDispatch.
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.reenqueueEvents(this.events);
        } catch (UnknownHostException exc) {
            Logger.warn(String.format("<%s> Dispatching failed! Internet connection seems down: '" + exc.getLocalizedMessage() + "'", this.sessionType.value));
            Logger.debug(String.format("<%s> Reenqueuing events for later dispatching.", this.sessionType.value));
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.reenqueueEvents(this.events);
        } catch (IOException exc) {
            // Other I/O failures, including one thrown by getResponseCode, go to mergeAndDispatch
            // with reenqueueOnError instead of being re-enqueued directly.
            Logger.warn(String.format("<%s> Dispatching failed! IOException while sending: '" + exc.getLocalizedMessage() + "'", this.sessionType.value));
            Logger.debug(String.format("<%s> Reenqueuing events for later dispatching.", this.sessionType.value));
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.mergeAndDispatch(this.events, this.reenqueueOnError);
        } catch (AssertionError exc) {
            Logger.warn(String.format("<%s> Dispatching failed! AssertionError while sending: '" + exc.getLocalizedMessage() + "'", this.sessionType.value));
            Logger.debug(String.format("<%s> Reenqueuing events for later dispatching.", this.sessionType.value));
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.mergeAndDispatch(this.events, this.reenqueueOnError);
        } catch (Exception exc) {
            // Anything else, including the RuntimeException for a session type without a URL,
            // re-enqueues the batch.
            Logger.error(String.format("<%s> " + exc + " when dispatching events." + exc.getMessage(), this.sessionType.value));
            Logger.debug(String.format("<%s> Reenqueuing events for later dispatching.", this.sessionType.value));
            TrackingSession session = BaseSession.getSession(this.sessionType).session;
            session.reenqueueEvents(this.events);
        }
    }

    static {
        // Notify codes N1 to N5 and error codes E1 to E9 map to the text that handleStatusCodes
        // logs. The config map holds only C1, C2 and C3, so any other C-code in a response is
        // ignored.
        notifyMessages = new HashMap();
        notifyMessages.put("N1", "No uuid found, anonymous usage.");
        notifyMessages.put("N2", "OfferIdentifier not set.");
        notifyMessages.put("N3", "uuid found, ie set.");
        notifyMessages.put("N4", "i00-Cookie not set.");
        notifyMessages.put("N5", "Renew cookie, because of lower serial.");

        errorMessages = new HashMap();
        errorMessages.put("E1", "i00-Cookie not set.");
        errorMessages.put("E2", "No Parameter given.");
        errorMessages.put("E3", "i00-Cookie couldn't be set.");
        errorMessages.put("E4", "Request isn't GET or POST.");
        errorMessages.put("E5", "Renew Cookie");
        errorMessages.put("E6", "Problem with ae-Container.");
        errorMessages.put("E7", "ae-Container is NOT a JSON.");
        errorMessages.put("E8", "no uuid found.");
        errorMessages.put("E9", "offerIdentifier not set.");

        configCodes = new HashMap();
        configCodes.put(ConfigCode.C1.code, ConfigCode.C1);
        configCodes.put(ConfigCode.C2.code, ConfigCode.C2);
        configCodes.put(ConfigCode.C3.code, ConfigCode.C3);
    }
}
