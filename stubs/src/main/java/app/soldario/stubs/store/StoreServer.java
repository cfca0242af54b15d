// Replacement of the store's plugin API, not the real store: HTTP server and console; payment is a billing stand-in that never pays.
package app.soldario.stubs.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the store's plugin API on 127.0.0.1 from the state in {@link StoreState}, printing one
 * line per answered call, and reads console lines: {@code give <player> <product>[:<variant>]} and
 * {@code stop}.
 *
 * <p>Run: {@code java -jar store.jar store.json}. Tests use {@link #start(File, int)}.
 */
public final class StoreServer {

    private static final String ROOT = "/v1/plugin/";

    /** Every route, with {id} and {name} in place of path values. */
    private static final Set<String> ROUTES = Set.of("handshake", "deliveries/claim", "deliveries/{id}/complete",
            "deliveries/{id}/fail", "heartbeat", "products", "players/{name}/votes", "players/{name}/cart/clear",
            "players/{name}/cart/items", "players/{name}/checkout", "players/{name}/orders",
            "players/{name}/sign-in");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final StoreState state;
    private final HttpServer http;
    private final List<String> output = new ArrayList<>();
    /** Lines printed by the console line this thread is running, or null outside {@link #console}. */
    private final ThreadLocal<List<String>> captured = new ThreadLocal<>();
    private int nextRequest;

    private StoreServer(StoreState state, int port) throws IOException {
        this.state = state;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /**
     * Starts the store from its data file: {@code port} 0 takes a free loopback port, a negative
     * one the file's port, any other that port.
     */
    public static StoreServer start(File storeJson, int port) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(storeJson.toPath())).getAsJsonObject();
        StoreState state = new StoreState(seed);
        StoreServer server = new StoreServer(state, port < 0 ? state.port : port);
        server.http.start();
        server.print("store API replacement at " + server.url() + " (payments never happen here); console: give <player> <product>[:<variant>], stop");
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -jar store.jar <store.json>");
            System.exit(2);
        }
        StoreServer server = start(new File(args[0]), -1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Without a console (stdin closed) the store keeps serving until killed.
        for (String line; (line = in.readLine()) != null; ) {
            server.console(line);
            if (line.trim().equals("stop"))
                return;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public String key() {
        return state.key;
    }

    /** Runs one console line and returns what it printed (for give: the new delivery id). */
    public synchronized String console(String line) {
        List<String> lines = new ArrayList<>();
        captured.set(lines);
        try {
            String[] words = line.trim().split("\\s+");
            if (words.length == 1 && words[0].equals("stop")) {
                stop();
            } else if (words.length == 3 && words[0].equals("give")) {
                String[] product = words[2].split(":", 2);
                try {
                    print(state.give(words[1], product[0], product.length > 1 ? product[1] : null));
                } catch (StoreState.Refusal refusal) {
                    print(refusal.getMessage());
                }
            } else if (!line.isBlank()) {
                print("unknown console line; use: give <player> <product>[:<variant>], stop");
            }
            return String.join("\n", lines);
        } finally {
            captured.remove();
        }
    }

    /** The lines printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** "waiting", "claimed", "delivered", "failed", or null for an unknown id. */
    public String deliveryStatus(String id) {
        return state.deliveryStatus(id);
    }

    public void setPaymentsEnabled(boolean enabled) {
        state.setPaymentsEnabled(enabled);
    }

    public void stop() {
        http.stop(0);
        print("stopped");
    }

    private void print(String line) {
        synchronized (output) {
            output.add(line);
            if (captured.get() != null)
                captured.get().add(line);
        }
        System.out.println(line);
    }

    // -- HTTP -----------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        Map<String, Object> body;
        String note;
        String requestId = null;
        try {
            StoreState.Answer answer = route(exchange, method, path, query);
            body = answer.body();
            note = answer.note();
        } catch (StoreState.Refusal refusal) {
            status = refusal.status;
            note = refusal.code + ": " + refusal.getMessage();
            requestId = "req_" + nextRequestId();
            body = StoreState.map("error", StoreState.map("code", refusal.code, "message", refusal.getMessage(),
                    "details", refusal.details), "requestId", requestId);
        } catch (RuntimeException broken) {
            status = 500;
            note = "internal_error: " + broken;
            requestId = "req_" + nextRequestId();
            body = StoreState.map("error", StoreState.map("code", "internal_error", "message", String.valueOf(broken),
                    "details", new LinkedHashMap<>()), "requestId", requestId);
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (requestId != null)
            exchange.getResponseHeaders().set("X-Request-Id", requestId);
        // Printed before answering, so the line is in output() once the caller has its answer.
        print(method + " " + path + (query == null ? "" : "?" + query) + " -> " + status + (note == null ? "" : " " + note));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized int nextRequestId() {
        return ++nextRequest;
    }

    private StoreState.Answer route(HttpExchange exchange, String method, String path, String query) throws IOException {
        if (!path.startsWith(ROOT))
            throw new StoreState.Refusal(404, "not_found", "No such route");
        if (!state.keyMatches(exchange.getRequestHeaders().getFirst("X-Soldario-Key")))
            throw new StoreState.Refusal(401, "unauthorized", "The key is not valid for this store");

        // Path values are decoded one piece at a time; the route shape replaces them with {id}/{name}.
        List<String> parts = new ArrayList<>(Arrays.asList(path.substring(ROOT.length()).split("/", -1)));
        parts.replaceAll(StoreServer::decode);
        String value = null;
        List<String> shape = new ArrayList<>(parts);
        if (shape.size() == 3 && shape.get(0).equals("deliveries")) {
            value = shape.set(1, "{id}");
        } else if (shape.size() >= 3 && shape.get(0).equals("players")) {
            value = shape.set(1, "{name}");
        }
        String route = String.join("/", shape);
        if (!ROUTES.contains(route))
            throw new StoreState.Refusal(404, "not_found", "No such route");
        boolean get = route.equals("handshake") || route.equals("products") || route.endsWith("/orders");
        if (!method.equals(get ? "GET" : "POST"))
            throw new StoreState.Refusal(405, "method_not_allowed", method + " is not allowed here");
        JsonObject body = get ? new JsonObject() : body(exchange);

        switch (route) {
            case "handshake":
                return state.handshake();
            case "deliveries/claim":
                return state.claim(body);
            case "deliveries/{id}/complete":
                return state.complete(value, body);
            case "deliveries/{id}/fail":
                return state.fail(value, body);
            case "heartbeat":
                return state.heartbeat(body);
            case "products":
                return state.products(parameter(query, "server"));
            case "players/{name}/votes":
                return state.vote(value, body);
            case "players/{name}/cart/clear":
                return state.clearCart(value);
            case "players/{name}/cart/items":
                return state.addToCart(value, body);
            case "players/{name}/checkout":
                return state.checkout(value);
            case "players/{name}/orders": {
                String limit = parameter(query, "limit");
                int count;
                try {
                    count = limit == null ? 10 : Math.max(1, Math.min(100, Integer.parseInt(limit)));
                } catch (NumberFormatException notANumber) {
                    throw new StoreState.Refusal(400, "invalid_request", "limit must be a whole number");
                }
                return state.orders(value, count);
            }
            default: // players/{name}/sign-in
                return state.signIn(value, body);
        }
    }

    /** The request body as a JSON object; an empty body counts as {}. */
    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank())
            return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject())
                return parsed.getAsJsonObject();
        } catch (RuntimeException malformed) {
            // Falls through to the refusal below.
        }
        throw new StoreState.Refusal(400, "invalid_request", "The body is not a JSON object");
    }

    private static String parameter(String query, String name) {
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (decode(parts[0]).equals(name))
                return parts.length > 1 ? decode(parts[1]) : "";
        }
        return null;
    }

    private static String decode(String piece) {
        return URLDecoder.decode(piece, StandardCharsets.UTF_8);
    }
}
