/*
 * Stand-in for the paywall server's "add purchase" endpoint (customer management), as billing.ServiceHandler
 * calls it: POST <customer_management_base_url><customer_management_plenigo_add_endpoint>
 * ?[accesstoken=<customer token>&]domain=<domain>, Basic auth with the user "DemoClient" (the password is not
 * checked: the app keeps it hidden), body {"type":"google","receipt":base64({packageName,productId,purchaseToken})}.
 * It records each purchase it accepts and answers 200 {"token":"..."}, one token per purchase token; a purchase
 * sent with an access token is linked to that customer. It refuses a request without the client's Basic auth
 * (401), a malformed receipt (400), an access token of no customer it knows (403) and a purchase marked as
 * refused (422). Not part of the app: a local test server route.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PaywallRoutes {

    /** A purchase the server accepted: the receipt's fields, the paywall token and the linked customer, if any. */
    public static final class Purchase {
        public final String packageName;
        public final String productId;
        public final String purchaseToken;
        public final String token;
        public volatile String customer;

        Purchase(String packageName, String productId, String purchaseToken, String token) {
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.token = token;
        }
    }

    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private final Set<String> customers = ConcurrentHashMap.newKeySet();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    private PaywallRoutes() {
    }

    /** Registers the endpoint under the path of the app's setting (e.g. "/cm/api/purchases/add"). */
    public static PaywallRoutes register(StubServer server, String addPath) {
        PaywallRoutes routes = new PaywallRoutes();
        server.route(addPath, routes::answerAdd);
        return routes;
    }

    /** A customer account, known by the access token its login gave the app. */
    public void addCustomer(String accessToken) {
        customers.add(accessToken);
    }

    /** The store's receipt for this purchase token will not be accepted. */
    public void refusePurchase(String purchaseToken) {
        refused.add(purchaseToken);
    }

    /** The accepted purchase with this purchase token, or null. */
    public synchronized Purchase purchase(String purchaseToken) {
        return purchases.get(purchaseToken);
    }

    public synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases.values());
    }

    private StubServer.Response answerAdd(StubServer.Request request) throws Exception {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.empty(405);
        }
        String auth = request.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")
                || !new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).startsWith("DemoClient:")) {
            return StubServer.Response.json(401, "{\"error\":\"unauthorized\"}");
        }
        Map<String, String> query = parseQuery(request.query);
        String accessToken = query.get("accesstoken");
        if (accessToken != null && !customers.contains(accessToken)) {
            return StubServer.Response.json(403, "{\"error\":\"unknown customer\"}");
        }
        JSONObject receipt;
        try {
            JSONObject body = new JSONObject(request.bodyText());
            if (!"google".equals(body.optString("type"))) {
                return StubServer.Response.json(400, "{\"error\":\"unsupported type\"}");
            }
            receipt = new JSONObject(new String(Base64.getDecoder().decode(body.getString("receipt")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return StubServer.Response.json(400, "{\"error\":\"malformed receipt\"}");
        }
        String purchaseToken = receipt.optString("purchaseToken");
        String productId = receipt.optString("productId");
        if (purchaseToken.isEmpty() || productId.isEmpty() || query.get("domain") == null) {
            return StubServer.Response.json(400, "{\"error\":\"incomplete receipt\"}");
        }
        if (refused.contains(purchaseToken)) {
            return StubServer.Response.json(422, "{\"error\":\"purchase not valid\"}");
        }
        Purchase purchase;
        synchronized (this) {
            purchase = purchases.get(purchaseToken);
            if (purchase == null) {
                purchase = new Purchase(receipt.optString("packageName"), productId, purchaseToken, "pw-" + (purchases.size() + 1));
                purchases.put(purchaseToken, purchase);
            }
            if (accessToken != null) {
                purchase.customer = accessToken;
            }
        }
        return StubServer.Response.json(200, new JSONObject().put("token", purchase.token).toString());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
