package app.soldario.minecraft.storage;

import app.soldario.minecraft.api.Json;
import app.soldario.minecraft.core.Texts;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The single file holding every undelivered purchase, every recorded group grant, and the
 * delivery-id journal, loaded at startup and rewritten on each change.
 *
 * <ul>
 *   <li><b>Atomic.</b> Each write goes to a sibling temp file that is fsynced and then moved over the
 *       target.</li>
 *   <li><b>Reported.</b> A failed load records why and blocks further commits, and a failed commit
 *       throws instead of pretending to have saved.</li>
 * </ul>
 */
public final class PurchaseStorage {

    /** How long journal entries are kept once no stash entry references them. */
    private static final Duration JOURNAL_RETENTION = Duration.ofDays(7);

    private final File file;
    private final Supplier<Texts> texts;
    /**
     * Union of the journal keys and the stash delivery ids. It is rebuilt by reindex after every
     * load and commit, so wasReceived covers both sources.
     */
    private final Set<String> received = new HashSet<>();

    /**
     * Replaced wholesale on load and on rollback, so a reference from data() taken before a failed
     * commit no longer points at the live state.
     */
    private StoreData data = new StoreData();
    private String problem;

    public PurchaseStorage(File file, Supplier<Texts> texts) {
        this.file = file;
        this.texts = texts;
    }

    public File file() {
        return file;
    }

    public StoreData data() {
        return data;
    }

    public String problem() {
        return problem;
    }

    /**
     * @return whether the store may be written; once the file fails to load, writing it from an
     *     empty in-memory state would destroy every pending purchase it holds
     */
    public boolean isAvailable() {
        return problem == null;
    }

    /**
     * Reads the file, replacing the in-memory state. A missing file is normal for a fresh server. A
     * malformed one is recorded as a problem and kept instead of being overwritten.
     */
    public void load(Instant now) {
        // Reset first, so a failed read leaves an empty state with problem set, and commit then
        // refuses to overwrite the file.
        problem = null;
        data = new StoreData();

        if (file.exists()) {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // A blank file is treated like a missing one rather than as a parse problem.
                if (!text.trim().isEmpty()) {
                    data = StoreData.fromJson(Json.parseObject(text));
                }
            } catch (IOException | RuntimeException e) {
                // Unchecked exceptions from parsing land here too, so a malformed file blocks
                // writes instead of crashing startup.
                problem = texts.get().console("console.storage_unreadable", file.getPath(), e.getMessage());
            }
        }
        prune(now);
        reindex();
    }

    /**
     * @param playerId the player key
     * @return the undelivered purchases of a player
     */
    public List<StashEntry> stashOf(String playerId) {
        List<StashEntry> result = new ArrayList<>();
        for (StashEntry entry : data.stash) {
            if (entry.playerId.equals(playerId)) {
                result.add(entry);
            }
        }
        return result;
    }

    public StashEntry find(String deliveryId) {
        for (StashEntry entry : data.stash) {
            if (entry.deliveryId.equals(deliveryId)) {
                return entry;
            }
        }
        return null;
    }

    /** @return whether a delivery id is known from the stash or the journal */
    public boolean wasReceived(String deliveryId) {
        return received.contains(deliveryId);
    }

    /**
     * @param playerId the player key
     * @return the groups recorded for a player, soonest expiry first, lifetime grants last
     */
    public List<GroupGrant> grantsOf(String playerId) {
        List<GroupGrant> result = new ArrayList<>();
        for (GroupGrant grant : data.groups) {
            if (grant.playerId.equals(playerId)) {
                result.add(grant);
            }
        }
        // Null expiries sort after every instant, and two nulls compare equal. Example: expiries
        // of tomorrow, none and today come out as today, tomorrow, none.
        result.sort((first, second) -> first.expiresAt == null
                ? (second.expiresAt == null ? 0 : 1)
                : (second.expiresAt == null ? -1 : first.expiresAt.compareTo(second.expiresAt)));
        return result;
    }

    /**
     * Applies a change and persists the result. The in-memory state is rolled back when the change or
     * the write fails.
     *
     * @throws StorageException when the store is unavailable or the change cannot be saved
     */
    public void commit(Change change) throws StorageException {
        // Refuse every commit after a failed load; writing the empty in-memory state would erase
        // the unreadable file.
        if (problem != null) {
            throw new StorageException(problem, null);
        }

        // Snapshot taken before the change; rollback re-parses it through fromJson, so entries
        // fromJson would drop are lost on rollback too.
        String before = Json.write(data.toJson());
        try {
            change.apply(data);
            // Pruning sits inside the try, so a failed write also undoes what pruning removed.
            prune(Instant.now());
            write(Json.writePretty(data.toJson()));
        } catch (Exception e) {
            data = StoreData.fromJson(Json.parseObject(before));
            reindex();
            throw new StorageException(
                    texts.get().console(
                            "console.storage_write_failed",
                            file.getPath(),
                            e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()
                    ),
                    e
            );
        }
        // The index is refreshed only after the file write succeeded.
        reindex();
    }

    /**
     * Drops journal entries older than the retention period unless a stash entry still references
     * them, and drops LuckPerms grants whose expiry has passed.
     */
    private void prune(Instant now) {
        Set<String> referenced = new HashSet<>();
        for (StashEntry entry : data.stash) {
            referenced.add(entry.deliveryId);
        }

        Iterator<Map.Entry<String, Instant>> journal = data.received.entrySet().iterator();
        while (journal.hasNext()) {
            Map.Entry<String, Instant> entry = journal.next();
            if (referenced.contains(entry.getKey())) {
                continue;
            }
            // An entry at least 7 days old is removed, even at exactly 7 days. Entries loaded with
            // an unreadable time become EPOCH and go on the first prune. Stash-referenced ids are
            // always kept.
            if (Duration.between(entry.getValue(), now).compareTo(JOURNAL_RETENTION) >= 0) {
                journal.remove();
            }
        }

        Iterator<GroupGrant> grants = data.groups.iterator();
        while (grants.hasNext()) {
            GroupGrant grant = grants.next();
            // Only grants made via "luckperms" expire here, at or after their expiry instant.
            // Other grants and lifetime grants stay.
            if ("luckperms".equals(grant.via) && grant.expiresAt != null && !grant.expiresAt.isAfter(now)) {
                grants.remove();
            }
        }
    }

    private void reindex() {
        received.clear();
        received.addAll(data.received.keySet());
        for (StashEntry entry : data.stash) {
            received.add(entry.deliveryId);
        }
    }

    /**
     * Writes through a temp file: fsync, then atomic move over the target. When the file system does
     * not support an atomic move, it falls back to a plain replace.
     *
     * @throws IOException when any step fails
     */
    private void write(String json) throws IOException {
        // The absolute form gives a parent even for a bare relative file name.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }

        Path target = file.toPath();
        // The temp file sits beside the target so the move stays on one file system, where an
        // atomic move is possible.
        Path temp = new File(file.getPath() + ".tmp").toPath();

        try {
            try (FileChannel channel = FileChannel.open(
                    temp,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            )) {
                ByteBuffer buffer = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
                // A single channel write may be partial, so loop until the buffer is drained.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // Content and metadata reach disk before the move, so the target is never replaced
                // by unflushed data.
                channel.force(true);
            }

            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback: a plain replace, which is not atomic.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            try {
                // After a successful move the temp is gone and this does nothing. After a failure
                // it removes the partial temp.
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // A leftover temp file is overwritten by the next save
            }
        }
    }

    /**
     * A mutation of the store. Returning normally means it was accepted, in memory and on disk.
     */
    public interface Change {

        /**
         * @param store the current state, to be modified in place
         * @throws Exception to abort; the state is restored to what it was before the change
         */
        void apply(StoreData store) throws Exception;
    }
}
