/*
 * Feeds store JSON answers to the API types and checks how they are read. Handshake limits are
 * pulled into range or defaulted, and malformed list entries are dropped. A handshake or order
 * missing a required part reads as null. ApiException is sorted into transient and connection
 * kinds and formatted, and PurchaseLimit comes only from a purchase_limit refusal. The last test
 * runs ApiClient against a local HTTP server that answers by path, so one client sees a 409 with a
 * JSON error body, a 503 with HTML and a 200 with an empty object.
 */
package app.soldario.minecraft.api;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The store's answers read into the plugin's types, and its refusals into ApiException. */
class AnswersTest {

    /**
     * Joins the four limits in a fixed order, so that one assertion checks them all: claim batch,
     * claim players, delivery poll seconds and heartbeat seconds.
     */
    static String limits(Handshake h) {
        return h.claimBatch + " " + h.claimPlayers + " " + h.deliveriesSeconds + " " + h.heartbeatSeconds;
    }

    @Test
    void handshakeIsClampedAndNeedsStoreAndKey() {
        Handshake h = Handshake.from(Json.parseObject("{\"apiVersion\": \"2.1\", \"serverTime\": \"yesterday\","
                + " \"store\": {\"id\": \"st\", \"game\": \"minecraft\"},"
                + " \"key\": {\"id\": \"k\", \"scopes\": [\"deliveries:write\", 5], \"server\": {\"id\": \"lobby\"}},"
                + " \"servers\": [{\"id\": \"lobby\", \"name\": \"Lobby\"}, {\"name\": \"no id\"}, {\"id\": \"pvp\"}],"
                + " \"limits\": {\"claimBatch\": 500, \"claimPlayers\": 0},"
                + " \"polling\": {\"deliveriesSeconds\": 2, \"heartbeatSeconds\": 900}}"));
        // The sent 500, 0 and 2 come back as 50, 1 and 5, and heartbeatSeconds 900 is kept; the
        // bare handshake below shows the defaults 50, 200, 15 and 60.
        assertEquals("50 1 5 900", limits(h));
        // "yesterday" is not a readable time, so serverTime is null rather than an error.
        assertNull(h.serverTime);
        // The number 5 in scopes is not a string and is dropped.
        assertEquals(List.of("deliveries:write"), h.scopes);
        // Scope checks are exact, including case.
        assertTrue(h.can("deliveries:write") && !h.can("servers:write") && !h.can("DELIVERIES:WRITE"));
        // The server without an id is left out, and a name is shown in brackets only when one is
        // given.
        assertEquals("lobby (Lobby), pvp", h.serverList());

        Handshake bare = Handshake.from(Map.of("store", Map.of("id", "st"), "key", Map.of("id", "k")));
        assertEquals("50 200 15 60", limits(bare));
        assertEquals("false null", bare.paymentsEnabled + " " + bare.keyServer);
        // Both store and key are required; without either one, from returns null.
        assertNull(Handshake.from(Map.of("store", Map.of("id", "st"))));
        assertNull(Handshake.from(Map.of("key", Map.of("id", "k"))));
    }

    @Test
    void deliveriesClaimsAndOrders() {
        ClaimResult claim = ClaimResult.from(Json.parseObject("{\"claimToken\": \"t\", \"items\": [{\"id\": \"dlv_1\","
                + " \"player\": \"steve\", \"product\": {\"id\": \"kit\", \"name\": \"\"}, \"quantity\": 0, \"durationDays\": 30,"
                + " \"rewards\": [{\"id\": \"dia\", \"quantity\": 64}, {\"id\": \"x\", \"quantity\": 0}, {\"quantity\": 1}],"
                + " \"commands\": [\"give steve diamond 64\", \" \", 5, \"say hi\"]},"
                + " {\"id\": \"dlv_2\"}, {\"player\": \"alex\"}, 7]}"));
        // Only the first item survives: the other entries lack fields the first one has, or are
        // not objects at all.
        assertEquals("t 1", claim.claimToken + " " + claim.items.size());
        Delivery d = claim.items.get(0);
        // The empty product name falls back to the product id, quantity 0 becomes 1, and the
        // absent openings stays null.
        assertEquals("kit 1 30 null", d.productName + " " + d.quantity + " " + d.durationDays + " " + d.openings);
        // Rewards with quantity 0 or no id are dropped; the label of the kept reward is its id.
        assertEquals("1 dia 64", d.rewards.size() + " " + d.rewards.get(0).label + " " + d.rewards.get(0).quantity);
        // Blank and non-string commands are dropped, and the rest keep their order.
        assertEquals(List.of("give steve diamond 64", "say hi"), d.commands);

        Order pending = Order.from(Json.parseObject("{\"id\": \"o\", \"status\": \"pending\", \"paymentUrl\": \"https://pay\","
                + " \"items\": [{\"productId\": \"kit\"}, {\"variantId\": \"big\"}]}"));
        // holds matches product ids only, so a variant id alone does not count.
        assertTrue(pending.canBePaid() && !pending.isPaid() && pending.holds("kit") && !pending.holds("big"));
        // A pending order needs a non-empty payment URL to be payable.
        assertFalse(Order.from(Map.of("id", "o", "status", "pending", "paymentUrl", "")).canBePaid());
        Order paid = Order.from(Map.of("id", "o", "status", "paid", "paymentUrl", "https://pay"));
        assertTrue(paid.isPaid() && !paid.canBePaid());
        // An order without a status reads as null.
        assertNull(Order.from(Map.of("id", "o")));
    }

    static ApiException error(int status, String code) {
        return new ApiException(status, code, "m", null, null, null, null);
    }

    @Test
    void errorKinds() {
        // Status 0, 429 and 503 count as transient; 200, 401 and 409 do not.
        for (int status : new int[] {0, 429, 503}) assertTrue(error(status, "x").isTransient());
        for (int status : new int[] {200, 401, 409}) assertFalse(error(status, "x").isTransient());
        // Connection problems are decided by code, not status: the same 401 with NETWORK_ERROR is
        // not one.
        for (String code : new String[] {"unauthorized", "domain_mismatch", "store_not_found"})
            assertTrue(error(401, code).isConnectionProblem());
        assertFalse(error(401, ApiException.NETWORK_ERROR).isConnectionProblem());
        // describe adds "(HTTP n)" only for a nonzero status, and appends the request id when
        // there is one.
        assertEquals("timeout: m", error(0, "timeout").describe());
        assertEquals("http_503 (HTTP 503): HTTP 503 [request r1]",
                new ApiException(503, "http_503", "HTTP 503", "r1", null, null, null).describe());
        // No exception, or a refusal with another code, gives no PurchaseLimit.
        assertNull(PurchaseLimit.of(null, "kit"));
        assertNull(PurchaseLimit.of(error(409, "payments_disabled"), "kit"));
    }

    @Test
    void clientReadsRefusals() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path decides the answer: cart items get 409, products get 503, and anything
            // else gets 200 with an empty object.
            int status = path.endsWith("/cart/items") ? 409 : path.endsWith("/products") ? 503 : 200;
            String body = status == 409 ? "{\"error\": {\"code\": \"purchase_limit\", \"message\": \"Not yet\", \"details\":"
                    + " {\"reason\": \"cooldown\", \"availableAt\": \"2030-01-01T00:00:00Z\"}}, \"requestId\": \"req_7\"}"
                    : status == 503 ? "<html>busy</html>" : "{}";
            // Retry-After is padded with spaces on the 409 and is an HTTP date elsewhere; the
            // client trims the number and gives null for the date.
            exchange.getResponseHeaders().set("Retry-After", status == 409 ? " 120 " : "Fri, 01 Jan 2030 00:00:00 GMT");
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        try {
            ApiClient client = new ApiClient("http://127.0.0.1:" + http.getAddress().getPort() + "/", "key", "test");
            ApiException limit = assertThrows(ApiException.class, () -> client.buy("Steve", null, "kit", null));
            // Code, message and requestId come from the 409's JSON body, and " 120 " becomes 120
            // seconds.
            assertEquals("409 purchase_limit Not yet req_7 120", limit.status() + " " + limit.code() + " "
                    + limit.getMessage() + " " + limit.requestId() + " " + limit.retryAfterSeconds());
            PurchaseLimit cooldown = PurchaseLimit.of(limit, "kit");
            assertEquals("cooldown kit 2030-01-01T00:00:00Z", cooldown.reason + " " + cooldown.productId + " "
                    + cooldown.availableAt);

            ApiException busy = assertThrows(ApiException.class, () -> client.products(null));
            // With a non-JSON body, the code and message are built from the status, and there is
            // no request id.
            assertEquals("503 http_503 HTTP 503 null null", busy.status() + " " + busy.code() + " " + busy.getMessage()
                    + " " + busy.requestId() + " " + busy.retryAfterSeconds());
            // An empty object is a 200 the handshake cannot use, so it throws BAD_RESPONSE instead
            // of returning null.
            assertEquals(ApiException.BAD_RESPONSE, assertThrows(ApiException.class, client::handshake).code());
            // An orders answer without items holds no order to pay.
            assertNull(client.waitingOrder("Steve", "kit"));
        } finally {
            http.stop(0);
        }
    }
}
