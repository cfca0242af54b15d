package app.soldario.minecraft.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the Soldario plugin API (v1). It only speaks HTTP and JSON. Every call either returns
 * a parsed answer or throws an {@link ApiException}.
 */
public final class ApiClient {

    /** Header with the connection key. */
    public static final String KEY_HEADER = "X-Soldario-Key";

    /** Connecting and reading each fail after this many milliseconds. */
    private static final int TIMEOUT_MILLIS = 10_000;

    /** Anything above this is treated as a misbehaving server rather than read into memory. */
    private static final int MAX_ANSWER_BYTES = 4 * 1024 * 1024;

    private final String root;
    /** The API address without the version path, for error messages. */
    private final String address;
    private final String key;
    private final String userAgent;

    public ApiClient(String baseUrl, String key, String userAgent) {
        // Only one trailing slash is removed, so "x/" and "x" both give the root "x/v1/plugin/".
        // Every call path is appended to that root without a leading slash.
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.root = base + "/v1/plugin/";
        this.address = base;
        this.key = key;
        this.userAgent = userAgent;
    }

    // -- the calls --------------------------------------------------------------------------

    public Handshake handshake() throws ApiException {
        // A 200 answer that lacks the store id or key id becomes a bad_response here rather than a
        // half-filled handshake.
        Handshake result = Handshake.from(send("GET", "handshake", null));
        if (result == null)
            throw new ApiException(200, ApiException.BAD_RESPONSE,
                    "The handshake answer has no store or key details", null, null, null, null);
        return result;
    }

    public ClaimResult claim(String server, List<String> players, int limit) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("server", server);
        body.put("players", players);
        body.put("limit", limit);
        return ClaimResult.from(send("POST", "deliveries/claim", body));
    }

    /** Confirms a delivery. */
    public void complete(String deliveryId, String claimToken) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("claimToken", claimToken);
        // The id is encoded as one path piece, so an id containing "/" or "?" stays inside this
        // route.
        send("POST", "deliveries/" + segment(deliveryId) + "/complete", body);
    }

    /** Hands a failed delivery back. Reasons longer than 500 characters are shortened. */
    public void fail(String deliveryId, String claimToken, String reason, boolean retry) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("claimToken", claimToken);
        // A shortened reason is exactly 500 characters: 497 kept plus "...". The reason must not
        // be null.
        body.put("reason", reason.length() > 500 ? reason.substring(0, 497) + "..." : reason);
        body.put("retry", retry);
        send("POST", "deliveries/" + segment(deliveryId) + "/fail", body);
    }

    /** Tells the API that this server is running. Returns the suggested seconds until the next one. */
    public int heartbeat(Map<String, Object> body) throws ApiException {
        // Yields 0 when the answer has no usable nextHeartbeatSeconds, so 0 means no suggestion.
        return Json.integer(send("POST", "heartbeat", body), "nextHeartbeatSeconds", 0);
    }

    /** Reports a vote. Returns how many values were credited with it. */
    public int vote(String playerName, String service) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        // The service name is cut to its first 60 characters without any marker. It must not be
        // null.
        body.put("service", service.length() > 60 ? service.substring(0, 60) : service);
        Map<String, Object> answer = send("POST", "players/" + segment(playerName) + "/votes", body);
        return Json.integer(answer, "credited", 0);
    }

    /** The articles of the online store, optionally speaking only of one server. */
    public List<Object> products(String server) throws ApiException {
        // A null server omits the filter. A given one is encoded like a path piece, so spaces
        // become %20.
        String path = "products" + (server == null ? "" : "?server=" + segment(server));
        List<Object> items = Json.array(send("GET", path, null), "items");
        // An answer without an items array gives an empty list rather than null.
        return items == null ? Collections.emptyList() : items;
    }

    /**
     * Purchases one article end to end: empty any forgotten cart, add the article, check out. The
     * answer is the new order; an answer that is not an order is a {@code bad_response}.
     */
    public Order buy(String playerName, String server, String productId, String variantId) throws ApiException {
        String prefix = "players/" + segment(playerName);
        Map<String, Object> serverBody = new LinkedHashMap<>();
        if (server != null)
            serverBody.put("server", server);

        // Empty any earlier cart before adding this article.
        send("POST", prefix + "/cart/clear", new LinkedHashMap<>());

        // Each step throws on any non-200 answer, so a failure stops the purchase there. After the
        // clear, the cart is just empty. After adding, the article stays in the cart until the
        // next buy clears it. The server goes only with the item, never with the clear or the
        // checkout.
        Map<String, Object> itemBody = new LinkedHashMap<>(serverBody);
        itemBody.put("productId", productId);
        if (variantId != null)
            itemBody.put("variantId", variantId);
        // A purchase is always one unit.
        itemBody.put("quantity", 1);
        send("POST", prefix + "/cart/items", itemBody);

        // The empty body goes out as {}, like the clear.
        Order order = Order.from(send("POST", prefix + "/checkout", new LinkedHashMap<>()));
        if (order == null)
            throw new ApiException(200, ApiException.BAD_RESPONSE, "The checkout answer is not an order",
                    null, null, null, null);
        return order;
    }

    /**
     * The order among the player's last ten that can still be paid and holds the given article,
     * or null when there is none.
     */
    public Order waitingOrder(String playerName, String productId) throws ApiException {
        // Only the ten latest orders are searched, and the first match in answer order wins.
        List<Object> orders = Json.array(send("GET", "players/" + segment(playerName) + "/orders?limit=10", null), "items");
        for (Object entry : orders) {
            Order order = Order.from(Json.object(entry));
            if (order != null && order.canBePaid() && order.holds(productId))
                return order;
        }
        return null;
    }

    /**
     * Sign-in of a player with a code. Returns the {@code store} text of the answer, or an empty
     * string when there is none.
     */
    public String signIn(String playerName, String code) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        Object store = send("POST", "players/" + segment(playerName) + "/sign-in", body).get("store");
        // A store value of any other JSON type, or none at all, gives "".
        return store instanceof String ? (String) store : "";
    }

    /**
     * A URL path piece, fully encoded. Only ever applied to ids and player names, so a value cannot
     * reach another route.
     */
    private static String segment(String value) {
        try {
            // URLEncoder does form encoding and turns a space into "+", which a path would read as
            // a literal plus. A real "+" is already "%2B", so only spaces change: "a b/c" becomes
            // "a%20b%2Fc". Null encodes as an empty piece.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException cannotHappen) {
            // Every JVM must support UTF-8.
            throw new IllegalStateException(cannotHappen);
        }
    }

    // -- transport --------------------------------------------------------------------------

    /** Does one authenticated request and returns its parsed answer. A POST with a null body sends {}. */
    private Map<String, Object> send(String method, String path, Map<String, Object> body) throws ApiException {
        HttpURLConnection connection = null;
        try {
            // The path may already carry a query string, as in products and waitingOrder.
            connection = (HttpURLConnection) new URL(root + path).openConnection();
            // Following a redirect would resend the connection key to another address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty(KEY_HEADER, key);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");

            // Only POST sends a body; GET requests carry none.
            if ("POST".equals(method)) {
                byte[] payload = Json.write(body != null ? body : new LinkedHashMap<>()).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The exact byte count is sent as Content-Length instead of chunking, so the
                // payload must be fully built first and written in full.
                connection.setFixedLengthStreamingMode(payload.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(payload);
                } finally {
                    // Closing the output before asking for the status completes the request.
                    out.close();
                }
            }

            // With redirects off, a 3xx arrives here as its own status. Being below 400, its body
            // is read from the normal input stream.
            int status = connection.getResponseCode();
            String requestId = connection.getHeaderField("X-Request-Id");
            // Refusals carry their details in the body as well.
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());

            // Only 200 counts as success. Any other status, other 2xx included, ends in refusal.
            if (status == 200) {
                try {
                    return Json.parseObject(text);
                } catch (Json.ParseException malformed) {
                    throw new ApiException(200, ApiException.BAD_RESPONSE,
                            "Unreadable answer to " + method + " " + path + ": " + malformed.getMessage(),
                            requestId, null, null, malformed);
                }
            }
            throw refusal(connection, status, text, requestId);
        } catch (SocketTimeoutException timeout) {
            throw new ApiException(0, ApiException.TIMEOUT,
                    "No answer from " + address + " within " + (TIMEOUT_MILLIS / 1000) + " seconds",
                    null, null, null, timeout);
        } catch (IOException reachProblem) {
            // This also covers an answer that read rejects for its size.
            throw new ApiException(0, ApiException.NETWORK_ERROR,
                    "Cannot reach " + address + ": " + innermost(reachProblem), null, null, null, reachProblem);
        } finally {
            // Runs on every path, success or exception.
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Turns a refusal into the exception of this request, details and Retry-After included. */
    private ApiException refusal(HttpURLConnection connection, int status, String text, String headerRequestId) {
        String code = null;
        String message = null;
        String requestId = headerRequestId;
        Map<String, Object> details = null;
        try {
            Map<String, Object> answer = Json.parseObject(text);
            Map<String, Object> error = Json.object(answer, "error");
            code = Json.string(error, "code");
            message = Json.string(error, "message");
            details = Json.object(error, "details");
            // The X-Request-Id header wins; the requestId in the body is only a fallback.
            if (requestId == null)
                requestId = Json.string(answer, "requestId");
        } catch (Json.ParseException ignored) {
            // A non JSON answer (HTML error page, proxy) still counts as a refusal, only without details.
        }

        Integer retryAfter = null;
        String header = connection.getHeaderField("Retry-After");
        if (header != null) {
            try {
                // Only the seconds form is read, so "120" gives 120. The HTTP-date form leaves
                // retryAfter null.
                retryAfter = Integer.parseInt(header.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // Redirects are never followed, so a 3xx without an API message gets a hint naming its
        // target.
        if (status >= 300 && status < 400 && message == null) {
            String location = connection.getHeaderField("Location");
            message = "The API address redirects" + (location != null ? " to " + location : "")
                    + "; set apiUrl to the address it redirects to";
        }
        // Missing or empty fields fall back to generated text: a bare 503 becomes code "http_503"
        // with message "HTTP 503".
        return new ApiException(status,
                code == null || code.isEmpty() ? "http_" + status : code,
                message == null || message.isEmpty() ? "HTTP " + status : message,
                requestId, details, retryAfter, null);
    }

    /** The whole stream as text, answers larger than {@value #MAX_ANSWER_BYTES} bytes refused. */
    private static String read(InputStream stream) throws IOException {
        // getErrorStream gives null when a refusal has no body, and that reads as "".
        if (stream == null)
            return "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int total = 0;
            for (int read; (read = stream.read(chunk)) != -1;) {
                total += read;
                // The sum is checked before buffering, so at most 4,194,304 bytes are ever held.
                if (total > MAX_ANSWER_BYTES)
                    throw new IOException("the answer is larger than " + MAX_ANSWER_BYTES + " bytes");
                buffer.write(chunk, 0, read);
            }
            // Decoding all bytes at once keeps a multi-byte character that is split across two
            // chunks intact.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }

    /** The most informative line of an exception chain (timeouts, refused connections, DNS failures). */
    private static String innermost(Throwable throwable) {
        Throwable current = throwable;
        // Stops at the deepest cause. The self-reference check avoids looping on an exception that
        // names itself as its cause.
        while (current.getCause() != null && current.getCause() != current)
            current = current.getCause();
        String message = current.getMessage();
        // For example "UnknownHostException: " plus the host name. A null message leaves only the
        // class name.
        return current.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
