package app.soldario.minecraft.storage;

import app.soldario.minecraft.api.Json;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole persisted state: the stash, the group registry and the journal of received deliveries,
 * written together as one file.
 */
public final class StoreData {

    /**
     * Stash order is file order, and stashOf and find return entries in this order.
     */
    public final List<StashEntry> stash = new ArrayList<>();
    public final List<GroupGrant> groups = new ArrayList<>();

    /** Handled delivery ids with the time each was received, in insertion order. */
    public final Map<String, Instant> received = new LinkedHashMap<>();

    /**
     * @return the file content
     */
    Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Always written as 1; fromJson does not read it.
        out.put("version", 1);

        List<Map<String, Object>> stashOut = new ArrayList<>();
        for (StashEntry entry : stash) {
            stashOut.add(entry.toJson());
        }
        out.put("stash", stashOut);

        List<Map<String, Object>> groupsOut = new ArrayList<>();
        for (GroupGrant grant : groups) {
            groupsOut.add(grant.toJson());
        }
        out.put("groups", groupsOut);

        List<Map<String, Object>> receivedOut = new ArrayList<>();
        for (Map.Entry<String, Instant> item : received.entrySet()) {
            Map<String, Object> obj = new LinkedHashMap<>();
            obj.put("id", item.getKey());
            // Every value must be non-null; fromJson substitutes EPOCH for unreadable times.
            obj.put("receivedAt", item.getValue().toString());
            receivedOut.add(obj);
        }
        out.put("received", receivedOut);

        return out;
    }

    /**
     * @param raw a parsed file
     * @return the state it describes, entries without the fields that identify them dropped
     */
    static StoreData fromJson(Map<String, Object> raw) {
        StoreData data = new StoreData();

        for (Object value : Json.array(raw, "stash")) {
            StashEntry entry = StashEntry.fromJson(Json.object(value));
            if (entry != null) {
                data.stash.add(entry);
            }
        }
        for (Object value : Json.array(raw, "groups")) {
            GroupGrant grant = GroupGrant.fromJson(Json.object(value));
            if (grant != null) {
                data.groups.add(grant);
            }
        }
        for (Object value : Json.array(raw, "received")) {
            Map<String, Object> obj = Json.object(value);
            String id = Json.string(obj, "id");
            Instant at = instant(Json.string(obj, "receivedAt"));
            // Missing or empty ids are skipped; for a repeated id the first occurrence wins.
            if (id == null || id.isEmpty() || data.received.containsKey(id)) {
                continue;
            }
            // EPOCH makes the entry older than the retention period, so the next prune removes it
            // unless a stash entry references it.
            data.received.put(id, at == null ? Instant.EPOCH : at);
        }

        return data;
    }

    /**
     * @param raw a timestamp, or {@code null}
     * @return the instant, or {@code null} when absent or unreadable
     */
    static Instant instant(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // Accepts the form Instant.toString writes, which is what toJson stores.
            return Instant.parse(raw);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}
