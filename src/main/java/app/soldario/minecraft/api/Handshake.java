package app.soldario.minecraft.api;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Answer of the handshake: who is at home behind the key, what may be done and how often to poll.
 * Immutable, built defensively from untrusted JSON.
 */
public final class Handshake {

    public final String apiVersion;
    public final Instant serverTime;
    public final boolean paymentsEnabled;

    public final String storeId;
    public final String storeName;
    public final String storeGame;
    public final String storeUrl;

    public final String keyId;
    public final String keyName;
    /** The capabilities of this key. */
    public final List<String> scopes;
    /** Server bound to this key, or null. */
    public final ServerRef keyServer;

    /** Every delivery server of the store. */
    public final List<ServerRef> servers;

    /** Items accepted by one claim call (1..50, clamped here so a bad answer cannot ask for more). */
    public final int claimBatch;
    public final int claimPlayers;
    public final int deliveriesSeconds;
    public final int heartbeatSeconds;

    private Handshake(Map<String, Object> answer) {
        // Absent text fields become "" here, but the ids and storeUrl stay nullable.
        this.apiVersion = orEmpty(Json.string(answer, "apiVersion"));
        this.serverTime = instant(Json.string(answer, "serverTime"));
        this.paymentsEnabled = Json.bool(answer, "paymentsEnabled", false);

        Map<String, Object> store = Json.object(answer, "store");
        this.storeId = Json.string(store, "id");
        this.storeName = orEmpty(Json.string(store, "name"));
        this.storeGame = orEmpty(Json.string(store, "game"));
        this.storeUrl = Json.string(store, "url");

        Map<String, Object> key = Json.object(answer, "key");
        this.keyId = Json.string(key, "id");
        this.keyName = orEmpty(Json.string(key, "name"));
        List<String> scopes = new ArrayList<>();
        // Scope entries that are not strings are dropped.
        for (Object scope : Json.array(key, "scopes"))
            if (scope instanceof String)
                scopes.add((String) scope);
        this.scopes = Collections.unmodifiableList(scopes);
        this.keyServer = ServerRef.from(Json.object(key, "server"));

        List<ServerRef> servers = new ArrayList<>();
        for (Object entry : Json.array(answer, "servers")) {
            ServerRef server = ServerRef.from(Json.object(entry));
            if (server != null)
                servers.add(server);
        }
        this.servers = Collections.unmodifiableList(servers);

        Map<String, Object> limits = Json.object(answer, "limits");
        // The default is 50 when absent. Out-of-range values are clamped: 0 becomes 1 and 500
        // becomes 50.
        this.claimBatch = clamp(Json.integer(limits, "claimBatch", 50), 1, 50);
        // Players per claim work the same way: the default is 200, kept within 1..200.
        this.claimPlayers = clamp(Json.integer(limits, "claimPlayers", 200), 1, 200);

        Map<String, Object> polling = Json.object(answer, "polling");
        // This is only a floor, with no ceiling: a suggested 2 seconds becomes 5. The default is
        // 15.
        this.deliveriesSeconds = Math.max(5, Json.integer(polling, "deliveriesSeconds", 15));
        // Heartbeats are never asked for more often than every 15 seconds. The default is 60.
        this.heartbeatSeconds = Math.max(15, Json.integer(polling, "heartbeatSeconds", 60));
    }

    /** Null when the answer does not even contain the store and the key. */
    static Handshake from(Map<String, Object> answer) {
        Handshake handshake = new Handshake(answer);
        // Store and key ids are required. Every other field has a default or may be null.
        return handshake.storeId == null || handshake.keyId == null ? null : handshake;
    }

    /** Whether the plugin key grants a capability. */
    public boolean can(String scope) {
        // An exact, case-sensitive match against the granted scopes.
        return scopes.contains(scope);
    }

    /** The delivery server with this id, or null when it does not exist. */
    public ServerRef server(String id) {
        for (ServerRef server : servers)
            if (server.id.equals(id))
                return server;
        return null;
    }

    /** "lobby, survival (Survival world)" for startup messages; empty for a store without servers. */
    public String serverList() {
        StringBuilder list = new StringBuilder();
        for (ServerRef server : servers) {
            if (list.length() > 0)
                list.append(", ");
            list.append(server.id);
            // The name is shown only where it differs from the id.
            if (!server.name.equals(server.id))
                list.append(" (").append(server.name).append(')');
        }
        return list.toString();
    }

    /** Parses an ISO 8601 UTC timestamp; null when absent or malformed. */
    static Instant instant(String text) {
        if (text == null)
            return null;
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException malformed) {
            // A malformed time yields null rather than failing the handshake.
            return null;
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
