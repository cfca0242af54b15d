/*
 * Drives the plugin end to end through the Harness. One test starts a connected server and looks
 * for the installed config and language files and the version line in the server output. The other
 * opens the store menu for a delivered purchase and checks that stopping the server closes it.
 */
package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 1: the server loads the plugin, which installs its files, connects and logs its setup. */
class StartTest {
    @Test
    void startInstallsFilesConnectsAndStops() {
        try (Harness h = Harness.connected()) {
            assertTrue(Files.isRegularFile(h.data.resolve("config.yml")));
            assertTrue(Files.isRegularFile(h.data.resolve("lang/ru.yml")));
            assertTrue(Files.isRegularFile(h.data.resolve("lang/en.yml")));
            assertTrue(h.server.output().stream().anyMatch(line -> line.contains("[soldaRio] soldaRio 1.0.0")));
        }
    }

    @Test
    void stopClosesAnOpenMenu() {
        try (Harness h = DeliveryTest.box()) {
            h.store.console("give steve starter");
            h.run("join steve").await("[chat steve] New purchase: Starter kit!");
            // The menu must be open before the stop, so the test first waits for the purchase
            // chest to appear in slot 4.
            h.run("steve /store").await("[inventory steve]   4: CHEST x1 \"Starter kit\"");
            h.mark();
            h.server.stop();
            h.await("[inventory steve] closed");
        }
    }
}
