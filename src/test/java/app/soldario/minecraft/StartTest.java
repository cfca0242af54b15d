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
}
