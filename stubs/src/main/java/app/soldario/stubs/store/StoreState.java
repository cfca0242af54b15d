// Replacement of the store's plugin API, not the real store: its rules and in-memory state; payment is a billing stand-in that never pays.
package app.soldario.stubs.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The store behind the API: products, carts, orders and the delivery queue, seeded from store.json.
 * Every call is synchronized, since HTTP calls and console lines come from different threads.
 */
final class StoreState {

    /** A success answer plus a short note for the call's log line (may be null). */
    record Answer(Map<String, Object> body, String note) {
    }

    /** A refusal: HTTP status, error code, message and details. */
    static final class Refusal extends RuntimeException {
        final int status;
        final String code;
        final Map<String, Object> details;

        Refusal(int status, String code, String message) {
            this(status, code, message, new LinkedHashMap<>());
        }

        Refusal(int status, String code, String message, Map<String, Object> details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }
    }

    private record Variant(String id, String label, int price) {
    }

    private record Product(String id, String name, String category, String server, int price, int cooldownHours,
                           boolean oncePerPlayer, List<Variant> variants, List<String> commands,
                           List<Map<String, Object>> rewards, Integer durationDays, Integer openings) {

        Variant variant(String variantId) {
            for (Variant variant : variants)
                if (variant.id.equals(variantId))
                    return variant;
            return null;
        }
    }

    private record Item(Product product, Variant variant, int quantity) {

        int price() {
            return (variant != null ? variant.price : product.price) * quantity;
        }
    }

    private static final class Cart {
        String server;
        final List<Item> items = new ArrayList<>();
    }

    private static final class Order {
        String id;
        String player;
        String status;
        String paymentUrl;
        Instant at;
        List<Item> items;

        boolean holds(String productId) {
            for (Item item : items)
                if (item.product.id.equals(productId))
                    return true;
            return false;
        }
    }

    private static final class Delivery {
        String id;
        String orderId;
        String player;
        String server;
        Item item;
        List<String> commands;
        /** waiting, claimed, delivered or failed. */
        String status = "waiting";
        String token;
    }

    // -- seeded settings ------------------------------------------------------------------------

    final int port;
    final String key;
    private final String keyId;
    private final String keyName;
    private final String keyServer;
    private final List<String> scopes = new ArrayList<>();
    private final String storeId;
    private final String storeName;
    private final String storeUrl;
    private final String game;
    private final String apiVersion;
    private boolean paymentsEnabled;
    private final Map<String, String> servers = new LinkedHashMap<>();
    private final int deliveriesSeconds;
    private final int heartbeatSeconds;
    private final int claimBatch;
    private final int claimPlayers;
    private final int voteReward;
    private final Set<String> signInCodes = new HashSet<>();
    private final Map<String, Product> products = new LinkedHashMap<>();

    // -- state ----------------------------------------------------------------------------------

    private final Map<String, Delivery> deliveries = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Cart> carts = new HashMap<>();
    private final Map<String, Integer> voteBalance = new HashMap<>();
    private int nextDelivery;
    private int nextOrder;
    private int nextToken;

    StoreState(JsonObject seed) {
        port = integer(seed, "port", 8765);
        key = text(seed, "key");
        keyId = text(seed, "keyId");
        keyName = text(seed, "keyName");
        keyServer = text(seed, "keyServer");
        for (JsonElement scope : array(seed, "scopes"))
            scopes.add(scope.getAsString());
        JsonObject store = seed.getAsJsonObject("store");
        storeId = text(store, "id");
        storeName = text(store, "name");
        storeUrl = text(store, "url");
        game = text(seed, "game");
        apiVersion = text(seed, "apiVersion");
        paymentsEnabled = seed.has("paymentsEnabled") && seed.get("paymentsEnabled").getAsBoolean();
        for (JsonElement server : array(seed, "servers"))
            servers.put(text(server.getAsJsonObject(), "id"), text(server.getAsJsonObject(), "name"));
        JsonObject polling = seed.getAsJsonObject("polling");
        deliveriesSeconds = integer(polling, "deliveriesSeconds", 5);
        heartbeatSeconds = integer(polling, "heartbeatSeconds", 30);
        JsonObject limits = seed.getAsJsonObject("limits");
        claimBatch = integer(limits, "claimBatch", 50);
        claimPlayers = integer(limits, "claimPlayers", 200);
        voteReward = integer(seed, "voteReward", 0);
        for (JsonElement code : array(seed, "signInCodes"))
            signInCodes.add(code.getAsString());
        for (JsonElement entry : array(seed, "products")) {
            JsonObject p = entry.getAsJsonObject();
            List<Variant> variants = new ArrayList<>();
            for (JsonElement v : array(p, "variants"))
                variants.add(new Variant(text(v.getAsJsonObject(), "id"), text(v.getAsJsonObject(), "label"),
                        integer(v.getAsJsonObject(), "price", 0)));
            List<String> commands = new ArrayList<>();
            for (JsonElement command : array(p, "commands"))
                commands.add(command.getAsString());
            List<Map<String, Object>> rewards = new ArrayList<>();
            for (JsonElement r : array(p, "rewards"))
                rewards.add(map("id", text(r.getAsJsonObject(), "id"), "label", text(r.getAsJsonObject(), "label"),
                        "quantity", integer(r.getAsJsonObject(), "quantity", 1)));
            Product product = new Product(text(p, "id"), text(p, "name"), text(p, "category"), text(p, "server"),
                    integer(p, "price", 0), integer(p, "cooldownHours", 0),
                    p.has("oncePerPlayer") && p.get("oncePerPlayer").getAsBoolean(), variants, commands, rewards,
                    optionalInteger(p, "durationDays"), optionalInteger(p, "openings"));
            products.put(product.id, product);
        }
    }

    // -- console and test access ----------------------------------------------------------------

    synchronized boolean keyMatches(String given) {
        return key.equals(given);
    }

    synchronized void setPaymentsEnabled(boolean enabled) {
        paymentsEnabled = enabled;
    }

    synchronized String deliveryStatus(String id) {
        Delivery delivery = deliveries.get(id);
        return delivery == null ? null : delivery.status;
    }

    /**
     * A purchase made on the store's site: a paid order of one unit and its delivery, for the
     * product's server (or any). Returns the delivery id.
     */
    synchronized String give(String playerName, String productId, String variantId) {
        Item item = item(productId, variantId, 1);
        Order order = order(playerName, List.of(item), "paid");
        return queue(order, playerName, item.product.server, item).id;
    }

    // -- the API calls --------------------------------------------------------------------------

    synchronized Answer handshake() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("apiVersion", apiVersion);
        body.put("serverTime", now().toString());
        body.put("paymentsEnabled", paymentsEnabled);
        body.put("store", map("id", storeId, "name", storeName, "game", game, "url", storeUrl));
        body.put("key", map("id", keyId, "name", keyName, "scopes", scopes,
                "server", keyServer == null ? null : map("id", keyServer, "name", servers.getOrDefault(keyServer, keyServer))));
        List<Object> list = new ArrayList<>();
        servers.forEach((id, name) -> list.add(map("id", id, "name", name)));
        body.put("servers", list);
        body.put("limits", map("claimBatch", claimBatch, "claimPlayers", claimPlayers));
        body.put("polling", map("deliveriesSeconds", deliveriesSeconds, "heartbeatSeconds", heartbeatSeconds));
        return new Answer(body, null);
    }

    synchronized Answer claim(JsonObject request) {
        String server = text(request, "server");
        if (!request.has("players") || !request.get("players").isJsonArray())
            throw new Refusal(400, "invalid_request", "players must be a list of names");
        Set<String> players = new HashSet<>();
        for (JsonElement name : request.getAsJsonArray("players"))
            players.add(name.getAsString().toLowerCase(Locale.ROOT));
        if (players.size() > claimPlayers)
            throw new Refusal(400, "invalid_request", "At most " + claimPlayers + " players per claim");
        int limit = Math.max(1, Math.min(claimBatch, integer(request, "limit", claimBatch)));

        List<Delivery> picked = new ArrayList<>();
        for (Delivery delivery : deliveries.values()) {
            if (picked.size() >= limit)
                break;
            if (delivery.status.equals("waiting") && players.contains(delivery.player)
                    && (delivery.server == null || delivery.server.equals(server)))
                picked.add(delivery);
        }
        if (picked.isEmpty())
            return new Answer(map("claimToken", null, "items", List.of()), "nothing waiting");

        String token = "clm_" + (++nextToken);
        List<Object> items = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Set<String> who = new LinkedHashSet<>();
        for (Delivery delivery : picked) {
            delivery.status = "claimed";
            delivery.token = token;
            items.add(json(delivery));
            ids.add(delivery.id);
            who.add(delivery.player);
        }
        return new Answer(map("claimToken", token, "items", items),
                "claimed " + String.join(", ", ids) + " for " + String.join(", ", who));
    }

    synchronized Answer complete(String id, JsonObject request) {
        Delivery delivery = delivery(id);
        String token = text(request, "claimToken");
        // Completing again under the token that held it changes nothing.
        boolean holds = token != null && token.equals(delivery.token)
                && (delivery.status.equals("claimed") || delivery.status.equals("delivered"));
        if (!holds)
            throw new Refusal(409, "claim_lost", "This claim token does not hold delivery " + id);
        delivery.status = "delivered";
        return new Answer(map(), "delivered " + id + " to " + delivery.player);
    }

    synchronized Answer fail(String id, JsonObject request) {
        Delivery delivery = delivery(id);
        if (delivery.status.equals("delivered") || delivery.status.equals("failed"))
            throw new Refusal(409, "delivery_closed", "Delivery " + id + " is already " + delivery.status);
        String token = text(request, "claimToken");
        if (!delivery.status.equals("claimed") || token == null || !token.equals(delivery.token))
            throw new Refusal(409, "claim_lost", "This claim token does not hold delivery " + id);
        boolean retry = request.has("retry") && request.get("retry").getAsBoolean();
        delivery.token = null;
        delivery.status = retry ? "waiting" : "failed";
        return new Answer(map(), (retry ? "queued again " : "failed ") + id + ": " + text(request, "reason"));
    }

    synchronized Answer heartbeat(JsonObject request) {
        return new Answer(map("nextHeartbeatSeconds", heartbeatSeconds),
                text(request, "server") + " " + integer(request, "online", 0) + "/" + integer(request, "maxPlayers", 0)
                        + " online, " + text(request, "gameVersion") + ", plugin " + text(request, "pluginVersion"));
    }

    synchronized Answer vote(String playerName, JsonObject request) {
        String player = player(playerName);
        voteBalance.merge(player, voteReward, Integer::sum);
        return new Answer(map("credited", voteReward),
                "credited " + voteReward + " to " + player + " for " + text(request, "service")
                        + " (balance " + voteBalance.get(player) + ")");
    }

    synchronized Answer products(String server) {
        List<Object> items = new ArrayList<>();
        for (Product product : products.values()) {
            if (server != null && product.server != null && !product.server.equals(server))
                continue;
            List<Object> variants = new ArrayList<>();
            for (Variant variant : product.variants)
                variants.add(map("id", variant.id, "label", variant.label, "price", variant.price));
            items.add(map("id", product.id, "name", product.name, "price", product.price,
                    "cooldownHours", product.cooldownHours, "oncePerPlayer", product.oncePerPlayer,
                    "variants", variants));
        }
        return new Answer(map("items", items), items.size() + " products");
    }

    synchronized Answer clearCart(String playerName) {
        carts.remove(player(playerName));
        return new Answer(map(), null);
    }

    synchronized Answer addToCart(String playerName, JsonObject request) {
        String player = player(playerName);
        String productId = text(request, "productId");
        Item item = item(productId, text(request, "variantId"), Math.max(1, integer(request, "quantity", 1)));
        checkLimits(player, item.product);
        Cart cart = carts.computeIfAbsent(player, name -> new Cart());
        if (request.has("server") && !request.get("server").isJsonNull())
            cart.server = text(request, "server");
        cart.items.add(item);
        return new Answer(map(), player + " +" + productId + (item.variant == null ? "" : ":" + item.variant.id));
    }

    synchronized Answer checkout(String playerName) {
        String player = player(playerName);
        Cart cart = carts.get(player);
        if (cart == null || cart.items.isEmpty())
            throw new Refusal(400, "cart_empty", "The cart is empty");
        int total = 0;
        for (Item item : cart.items)
            total += item.price();
        if (total > 0 && !paymentsEnabled)
            throw new Refusal(409, "payments_disabled", "Payments are disabled in this store");
        carts.remove(player);
        if (total > 0) {
            // The billing stand-in: the order waits for a payment that never happens here.
            Order order = order(playerName, cart.items, "pending");
            order.paymentUrl = storeUrl + "/pay/" + order.id;
            return new Answer(json(order), order.id + " pending, " + total + " to pay");
        }
        Order order = order(playerName, cart.items, "paid");
        List<String> ids = new ArrayList<>();
        for (Item item : cart.items)
            ids.add(queue(order, playerName, cart.server, item).id);
        return new Answer(json(order), order.id + " paid, queued " + String.join(", ", ids));
    }

    synchronized Answer orders(String playerName, int limit) {
        String player = player(playerName);
        List<Object> items = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0 && items.size() < limit; i--)
            if (orders.get(i).player.equals(player))
                items.add(json(orders.get(i)));
        return new Answer(map("items", items), items.size() + " orders");
    }

    synchronized Answer signIn(String playerName, JsonObject request) {
        String player = player(playerName);
        String code = text(request, "code");
        if (code == null || !signInCodes.remove(code))
            throw new Refusal(404, "code_not_found", "No such sign-in code");
        return new Answer(map("store", storeName), player + " signed in with " + code);
    }

    // -- rules ----------------------------------------------------------------------------------

    private void checkLimits(String player, Product product) {
        Order lastPaid = null;
        for (Order order : orders) {
            if (!order.player.equals(player) || !order.holds(product.id))
                continue;
            if (order.status.equals("pending"))
                throw limit("pending", product, null);
            lastPaid = order;
        }
        if (lastPaid == null)
            return;
        if (product.oncePerPlayer)
            throw limit("once", product, null);
        Instant availableAt = lastPaid.at.plus(product.cooldownHours, ChronoUnit.HOURS);
        if (product.cooldownHours > 0 && availableAt.isAfter(now()))
            throw limit("cooldown", product, availableAt);
    }

    private static Refusal limit(String reason, Product product, Instant availableAt) {
        Map<String, Object> details = map("reason", reason, "productId", product.id);
        if (availableAt != null)
            details.put("availableAt", availableAt.toString());
        return new Refusal(409, "purchase_limit", "Purchase limit (" + reason + ") for " + product.id, details);
    }

    private Item item(String productId, String variantId, int quantity) {
        Product product = productId == null ? null : products.get(productId);
        if (product == null)
            throw new Refusal(404, "product_not_found", "No product " + productId);
        Variant variant = null;
        if (variantId != null) {
            variant = product.variant(variantId);
            if (variant == null)
                throw new Refusal(404, "product_not_found", "No variant " + variantId + " of " + productId);
        }
        return new Item(product, variant, quantity);
    }

    private Order order(String playerName, List<Item> items, String status) {
        Order order = new Order();
        order.id = "ord_" + (++nextOrder);
        order.player = player(playerName);
        order.status = status;
        order.at = now();
        order.items = new ArrayList<>(items);
        orders.add(order);
        return order;
    }

    private Delivery queue(Order order, String playerName, String server, Item item) {
        Delivery delivery = new Delivery();
        delivery.id = "dlv_" + (++nextDelivery);
        delivery.orderId = order.id;
        delivery.player = player(playerName);
        delivery.server = server;
        delivery.item = item;
        delivery.commands = new ArrayList<>();
        for (String command : item.product.commands)
            delivery.commands.add(command.replace("{player}", playerName));
        deliveries.put(delivery.id, delivery);
        return delivery;
    }

    private Delivery delivery(String id) {
        Delivery delivery = deliveries.get(id);
        if (delivery == null)
            throw new Refusal(404, "delivery_not_found", "No delivery " + id);
        return delivery;
    }

    private static String player(String name) {
        if (name == null || name.isEmpty())
            throw new Refusal(400, "invalid_request", "No player name");
        return name.toLowerCase(Locale.ROOT);
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    // -- JSON -----------------------------------------------------------------------------------

    private static Map<String, Object> json(Delivery delivery) {
        Item item = delivery.item;
        Product product = item.product;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", delivery.id);
        body.put("orderId", delivery.orderId);
        body.put("player", delivery.player);
        body.put("server", delivery.server == null ? null : map("id", delivery.server));
        body.put("product", map("id", product.id, "name", product.name, "category", product.category));
        body.put("variant", item.variant == null ? null : map("id", item.variant.id, "label", item.variant.label));
        body.put("quantity", item.quantity);
        body.put("durationDays", product.durationDays);
        body.put("openings", product.openings);
        body.put("rewards", product.rewards);
        body.put("commands", delivery.commands);
        return body;
    }

    private static Map<String, Object> json(Order order) {
        List<String> titles = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        for (Item item : order.items) {
            titles.add(item.product.name + (item.variant == null ? "" : " (" + item.variant.label + ")"));
            items.add(map("productId", item.product.id, "variantId", item.variant == null ? null : item.variant.id));
        }
        return map("id", order.id, "status", order.status, "title", String.join(", ", titles),
                "paymentUrl", order.paymentUrl, "items", items);
    }

    /** An ordered map of key/value pairs; values may be null. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        if (value == null || value.isJsonNull())
            return null;
        if (!value.isJsonPrimitive())
            throw new Refusal(400, "invalid_request", name + " must be text");
        return value.getAsString();
    }

    private static int integer(JsonObject object, String name, int fallback) {
        Integer value = optionalInteger(object, name);
        return value == null ? fallback : value;
    }

    private static Integer optionalInteger(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        if (value == null || value.isJsonNull())
            return null;
        try {
            return value.getAsInt();
        } catch (RuntimeException notANumber) {
            throw new Refusal(400, "invalid_request", name + " must be a whole number");
        }
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
