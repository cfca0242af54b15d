/*
 * Tests PurchaseStorage against a real data.json in a temporary folder. The load helper writes the
 * given text, or no file at all for null, and then loads the storage at a fixed instant. The tests
 * check three things: that an unreadable file blocks commits and is left as it was, that commits
 * round-trip through the file and roll back when the mutation throws, and that loading prunes
 * received ids and expired grants and orders each player's grants. The entry helper supplies a
 * stash entry shaped as parsed JSON.
 */
package app.soldario.minecraft.storage;

import static org.junit.jupiter.api.Assertions.*;

import app.soldario.minecraft.api.Json;
import app.soldario.minecraft.core.Texts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** data.json: loading, refusing to overwrite what it cannot read, rollback, and pruning. */
class PurchaseStorageTest {
    /**
     * A fresh folder for each test, so "data.json" starts absent unless load writes it.
     */
    @TempDir
    Path dir;
    /**
     * A single instant serves both load and commits, so ages built from it in pruningAndGrantOrder
     * are exact.
     */
    final Instant now = Instant.now();

    PurchaseStorage load(String text) throws IOException {
        File file = dir.resolve("data.json").toFile();
        if (text != null) Files.writeString(file.toPath(), text);
        PurchaseStorage storage = new PurchaseStorage(file, () -> new Texts(Map.of(), null, "en", false));
        storage.load(now);
        return storage;
    }

    /**
     * Quantities are Long values, as numbers read from JSON would be.
     */
    static Map<String, Object> entry(String id) {
        return Map.of("deliveryId", id, "player", "steve", "quantity", 2L, "commands", List.of("give steve diamond 64"),
                "rewards", List.of(Map.of("id", "dia", "label", "Diamonds", "quantity", 64L)), "receivedAt", "2030-01-01T00:00:00Z");
    }

    @Test
    void anUnreadableFileBlocksCommitsAndStaysUntouched() throws IOException {
        // Both a missing file and a whitespace-only file count as usable storage.
        assertTrue(load(null).isAvailable());
        assertTrue(load(" \n").isAvailable());
        PurchaseStorage storage = load("{\"stash\": [");
        assertEquals("console.storage_unreadable", storage.problem());
        // The commit throws without a cause, the file keeps its exact bytes, and "x" is never
        // recorded as received.
        assertNull(assertThrows(StorageException.class, () -> storage.commit(data -> data.received.put("x", now))).getCause());
        assertEquals("{\"stash\": [", Files.readString(storage.file().toPath()));
        assertFalse(storage.wasReceived("x"));
    }

    @Test
    void commitsWriteReloadAndRollBack() throws Exception {
        PurchaseStorage storage = load(null);
        storage.commit(data -> {
            data.stash.add(StashEntry.fromJson(entry("d1")));
            data.groups.add(new GroupGrant("steve", null, "Steve", "vip", null, "vault"));
            data.received.put("d0", now);
        });
        String written = Files.readString(storage.file().toPath());
        // A second storage loaded from the written file must serialise identically, and d1 counts
        // as received only through its stash entry.
        PurchaseStorage again = load(null);
        assertEquals(Json.write(storage.data().toJson()), Json.write(again.data().toJson()));
        assertTrue(again.wasReceived("d0") && again.wasReceived("d1") && !again.wasReceived("d2"));
        // An empty commit rewrites the very same bytes, so output is stable from one write to the
        // next.
        again.commit(data -> { });
        assertEquals(written, Files.readString(storage.file().toPath()));

        // A mutation that throws must leave no trace: the stash still holds d1, d2 is not
        // received, and the file is unchanged.
        StorageException failed = assertThrows(StorageException.class, () -> again.commit(data -> {
            data.stash.clear();
            data.received.put("d2", now);
            throw new IllegalStateException("no");
        }));
        assertEquals("console.storage_write_failed", failed.getMessage());
        assertEquals(1, again.stashOf("steve").size());
        assertFalse(again.wasReceived("d2"));
        assertEquals(written, Files.readString(storage.file().toPath()));
    }

    @Test
    void pruningAndGrantOrder() throws IOException {
        String received = "", groups = "";
        // Ages: "week" is exactly 7 days old and is dropped; "stashed" is 30 days old but kept
        // while its entry is stashed; "recent" is kept; "nodate" has no receivedAt and is dropped.
        for (String row : "week P7D,stashed P30D,recent P6DT23H".split(",")) {
            String[] f = row.split(" ");
            received += String.format("{\"id\": \"%s\", \"receivedAt\": \"%s\"},", f[0], now.minus(Duration.parse(f[1])));
        }
        // "lp-lapsed" expires exactly now, under luckperms, and is dropped. "lp-later" expires an
        // hour ahead. "vault-lapsed" expired a day ago under vault yet is kept. "old-file" has no
        // via and is read as vault.
        for (String row : "lp-lapsed PT0S luckperms,lp-later -PT1H luckperms,vault-lapsed P1D vault,old-file P1D".split(",")) {
            String[] f = row.split(" ");
            groups += String.format("{\"player\": \"steve\", \"group\": \"%s\", \"expiresAt\": \"%s\"%s},", f[0],
                    now.minus(Duration.parse(f[1])), f.length > 2 ? ", \"via\": \"" + f[2] + "\"" : "");
        }
        PurchaseStorage storage = load("{\"stash\": [" + Json.write(entry("stashed")) + "], \"received\": [" + received
                + "{\"id\": \"nodate\"}], \"groups\": [" + groups
                + "{\"player\": \"steve\", \"group\": \"lp-permanent\", \"via\": \"luckperms\"}]}");
        assertEquals(List.of("stashed", "recent"), List.copyOf(storage.data().received.keySet()));
        List<String> order = new ArrayList<>();
        for (GroupGrant grant : storage.grantsOf("steve")) order.add(grant.group + " " + grant.via);
        // The expected order puts the vault grants first, then the luckperms ones, with the
        // permanent grant last.
        assertEquals(List.of("vault-lapsed vault", "old-file vault", "lp-later luckperms", "lp-permanent luckperms"), order);
    }
}
