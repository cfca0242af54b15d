/*
 * Starts the plugin under different soldario.json files and restarts the server on the same folder
 * to check what survives a restart. sees waits on the current server's output, since each restart
 * begins a new output, while count tallies matching lines in a log such as the store's. The tests
 * cover a missing and a refused key, a retried handshake and a soldario.json shipped on the
 * plugin's class path.
 */
package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: soldario.json checked, the handshake explained and retried, the jar's soldario.json applied once. */
class ConnectionTest {
    /** Waits for a line of the server started last (a restart begins a new output). */
    static void sees(Harness h, String text) {
        // server.await returns false when time runs out, and the message then shows the whole
        // output to explain the failure.
        assertTrue(h.server.await(text, Harness.WAIT), () -> "no \"" + text + "\" in:\n" + String.join("\n", h.server.output()));
    }

    static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void settingsAreCheckedBeforeConnecting() throws IOException {
        // Prepared but not started, so soldario.json can be removed or changed before each start.
        try (Harness h = Harness.prepare()) {
            Path file = h.data.resolve("soldario.json");
            String good = Files.readString(file);
            Files.delete(file);
            h.start();
            sees(h, "soldario.json. Задайте ключ: soldario key <ключ> [сервер].");
            h.server.stop();
            // A test-style key with 16 digits; the zero count of /v1/plugin/ requests shows it is
            // refused before any call to the store.
            Files.writeString(file, good.replace(h.store.key(), "adk_test_" + "1".repeat(16)));
            h.start();
            sees(h, "Тестовый ключ не подходит для игрового сервера");
            assertEquals(0, count(h.store.output(), "/v1/plugin/"));
            h.server.stop();
            Files.writeString(file, good);
            h.start();
            // With the original file back, the heartbeat carries the server name, online count,
            // server version and plugin version.
            Harness.await("heartbeat -> 200 survival 0/20 online, Stand-in 1.20.4, plugin 1.0.0", h.store);
        }
    }

    @Test
    void aRejectedKeyIsExplainedAndRetried() {
        try (Harness h = Harness.prepare()) {
            // A well-formed live key that the store does not know, so the handshake gets 401.
            h.write("plugins/soldaRio/soldario.json", "{\"apiUrl\": \"" + h.store.url()
                    + "\", \"key\": \"adk_live_0123456789abcdef_" + "0".repeat(48) + "\", \"server\": \"survival\"}");
            h.start().await("Магазин отклонил ключ adk_0123456789abcdef_...");
            h.await("(повторная попытка позже)");
            Harness.await("GET /v1/plugin/handshake -> 401 unauthorized", h.store);
            long first = System.currentTimeMillis();
            while (count(h.store.output(), "handshake -> 401") < 2 && System.currentTimeMillis() - first < 10000) Harness.pause(50);
            long waited = System.currentTimeMillis() - first;
            // The retry must come after more than 4 and less than 9 seconds from when the first
            // was seen, so it is delayed but not dropped.
            assertTrue(waited > 4000 && waited < 9000, "second handshake after " + waited + " ms");
            // A refused handshake must never be followed by a heartbeat.
            assertEquals(0, count(h.store.output(), "heartbeat"));
        }
    }

    @Test
    void theJarsSoldarioJsonIsAppliedOnce() throws IOException {
        try (Harness h = Harness.prepare()) {
            // This folder goes on the plugin's class path, so soldario.json becomes a plugin
            // resource while the data folder has none.
            Path jar = Files.createDirectories(h.folder.resolve("jar"));
            Files.move(h.data.resolve("soldario.json"), jar.resolve("soldario.json"));
            URL extra = jar.toUri().toURL();
            // The first start copies the resource into the data folder, says so, and leaves an
            // .embedded-key marker.
            h.start(extra).awaitConnected().await("Ключ из файла плагина сохранён в");
            assertTrue(Files.isRegularFile(h.data.resolve(".embedded-key")));
            String changed = h.read("plugins/soldaRio/soldario.json").replace("survival", "lobby");
            h.write("plugins/soldaRio/soldario.json", changed);
            h.server.stop();
            h.start(extra);
            sees(h, "сервер Lobby.");
            assertEquals(changed, h.read("plugins/soldaRio/soldario.json"));
            // After an edit and a restart the resource is not applied again: the edited file stays
            // as it is and the message is not repeated.
            assertEquals(0, count(h.server.output(), "Ключ из файла плагина"));
        }
    }
}
