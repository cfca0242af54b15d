package app.soldario.minecraft.storage;

import app.soldario.minecraft.api.Json;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A group membership recorded for a player. {@link #expiresAt} is {@code null} for a lifetime grant.
 */
public final class GroupGrant {

    /** The player key the grant belongs to. */
    public final String playerId;

    /** The player's UUID, or {@code null} when it is unknown. */
    public final UUID uuid;

    /** The player's name. */
    public final String name;

    /** The group this grant owns. */
    public final String group;

    /** When the grant expires, or {@code null} for a lifetime grant. */
    public Instant expiresAt;

    /** Which mode granted it. */
    public final String via;

    public GroupGrant(String playerId, UUID uuid, String name, String group, Instant expiresAt, String via) {
        this.playerId = playerId;
        this.uuid = uuid;
        this.name = name;
        this.group = group;
        this.expiresAt = expiresAt;
        this.via = via;
    }

    /**
     * A grant with no expiry is permanent; since expiresAt is mutable, the answer can change after
     * construction.
     */
    public boolean isPermanent() {
        return expiresAt == null;
    }

    Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("player", playerId);
        // A missing UUID is written as JSON null and read back as null by fromJson.
        out.put("uuid", uuid == null ? null : uuid.toString());
        out.put("name", name);
        out.put("group", group);
        out.put("expiresAt", expiresAt == null ? null : expiresAt.toString());
        out.put("via", via);
        return out;
    }

    /**
     * @return the grant, or {@code null} if {@code raw} lacks a player or group
     */
    static GroupGrant fromJson(Map<String, Object> raw) {
        String playerId = Json.string(raw, "player");
        String group = Json.string(raw, "group");
        // An empty player or group counts as missing; StoreData.fromJson drops grants that return
        // null here.
        if (playerId == null || playerId.isEmpty() || group == null || group.isEmpty()) {
            return null;
        }
        UUID uuid = null;
        String rawUuid = Json.string(raw, "uuid");
        if (rawUuid != null) {
            try {
                uuid = UUID.fromString(rawUuid);
            } catch (IllegalArgumentException ignored) {
                // An unreadable id is left null; the grant itself is kept
            }
        }
        String via = Json.string(raw, "via");
        // An unreadable expiresAt parses to null, so it loads as a lifetime grant. A missing via
        // becomes "vault", which prune never removes on expiry.
        return new GroupGrant(
                playerId,
                uuid,
                Json.string(raw, "name"),
                group,
                StoreData.instant(Json.string(raw, "expiresAt")),
                via == null ? "vault" : via
        );
    }
}
