/*
 * Runs StoreConnection against a local HTTP server that answers every request with the current
 * status, body and Retry-After fields, and counts the requests. connect writes soldario.json,
 * starts the core and ticks once, so each call makes one handshake whose outcome is read from
 * problem, serverId and isReady. The back-off test then ticks just before and exactly at each
 * expected retry time to see when the next handshake is sent.
 */
package app.soldario.minecraft.core;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The handshake's acceptance and back-off against an HTTP server giving every call one answer;
 * retries are seen by ticking at shifted times and counting handshakes.
 */
class StoreConnectionTest {
    static final String KEY = "adk_live_0123456789abcdef_" + "0a".repeat(24);
    @TempDir
    Path dir;
    HttpServer http;
    final AtomicInteger handshakes = new AtomicInteger();
    /**
     * These fields are volatile because the test thread sets them and the server's handler thread
     * reads them.
     */
    volatile int status = 200;
    volatile String answer;
    volatile String retryAfter;
    TestPlatform platform;
    Soldario core;

    @BeforeEach
    void setUp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            handshakes.incrementAndGet();
            byte[] body = answer.getBytes();
            if (retryAfter != null) exchange.getResponseHeaders().set("Retry-After", retryAfter);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        platform = new TestPlatform(dir.toFile());
        core = platform.core();
    }

    @AfterEach
    void tearDown() {
        core.stop();
        http.stop(0);
    }

    /**
     * A null keyServer writes key.server as JSON null; otherwise the key is bound to that server
     * id.
     */
    static String handshake(String version, String game, String keyServer) {
        return String.format("{\"apiVersion\": \"%s\", \"store\": {\"id\": \"st\", \"game\": \"%s\"}, \"key\": {\"id\": \"k\","
                + " \"server\": %s}, \"servers\": [{\"id\": \"survival\"}, {\"id\": \"lobby\"}]}", version, game,
                keyServer == null ? null : "{\"id\": \"" + keyServer + "\"}");
    }

    /** Writes soldario.json with this server, starts and runs the first handshake. */
    StoreConnection connect(String server) throws IOException {
        // Tests call this more than once, and each call rewrites the file and starts the core
        // again before the first tick.
        ConnectionSettings.write(new File(dir.toFile(), "soldario.json"),
                "http://127.0.0.1:" + http.getAddress().getPort(), KEY, server);
        core.start();
        core.connection().tick(Instant.now());
        return core.connection();
    }

    @Test
    void acceptance() throws IOException {
        answer = handshake("3.0", "minecraft", null);
        // Version 3.0 is refused; the game check ignores case, since MineCraft passes and Rust
        // does not.
        assertEquals("console.api_version", connect("survival").problem());
        answer = handshake("2.7", "Rust", null);
        assertEquals("console.wrong_game", connect("survival").problem());
        answer = handshake("2", "MineCraft", null);
        // With no server in the file and none bound to the key, there is no server to use.
        assertEquals("console.key_unbound", connect(null).problem());
        // A server missing from the store's list is refused, while lobby is in it.
        assertEquals("console.unknown_server", connect("creative").problem());
        assertFalse(core.connection().isReady());
        assertEquals("lobby true", connect("lobby").serverId() + " " + core.connection().isReady());

        answer = handshake("2.0", "minecraft", "lobby");
        // A key bound to lobby overrides survival from the file, and a warning is logged.
        assertEquals("lobby true", connect("survival").serverId() + " " + core.connection().isReady());
        assertTrue(platform.log.contains("WARN console.key_bound_ignored"));
    }

    @Test
    void backOffDoublesToSixtySecondsWithRetryAfterAsAFloor() throws IOException {
        status = 503;
        answer = "<html>busy</html>";
        retryAfter = "30";
        StoreConnection connection = connect("survival");
        assertEquals("console.handshake_failed", connection.problem());
        retryAfter = "3";
        // The first wait is 30 because of the Retry-After floor; after that the waits double from
        // 10 to a cap of 60, and the later Retry-After of 3 is below 10, so it changes nothing.
        long[] waits = {30, 10, 20, 40, 60, 60};
        for (int i = 0; i < waits.length; i++) {
            // Read just after the last failed handshake, so the full wait is at or past its due
            // time and one second less is before it, as long as a step takes under a second.
            Instant failed = Instant.now();
            connection.tick(failed.plusSeconds(waits[i] - 1));
            assertEquals(i + 1, handshakes.get(), "early, step " + i);
            connection.tick(failed.plusSeconds(waits[i]));
            assertEquals(i + 2, handshakes.get(), "late, step " + i);
            // From the second step on, the answers carry no Retry-After, so only the doubling sets
            // the waits.
            retryAfter = null;
        }
        // transient: a warning, logged once
        assertEquals(1, platform.log.stream().filter("WARN console.retrying"::equals).count());
    }
}
