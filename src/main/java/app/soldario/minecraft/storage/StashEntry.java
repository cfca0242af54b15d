/*
 * Holds one undelivered purchase as an immutable record that lives in the stash of StoreData until
 * it is handed out. fromDelivery builds an entry from an incoming Delivery, stamped with the time
 * it was stashed. toJson produces the map StoreData writes to the file, and fromJson reads that
 * map back. Both creation paths go through the same private constructor, so product-name and
 * quantity normalization applies to new and reloaded entries alike.
 */
package app.soldario.minecraft.storage;

import app.soldario.minecraft.api.Delivery;
import app.soldario.minecraft.api.Json;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One undelivered purchase, persisted until it can be handed to the player.
 */
public final class StashEntry {

    /** The delivery identifier. */
    public final String deliveryId;

    /** The order the delivery belongs to, when known. */
    public final String orderId;

    /** The player key the purchase belongs to. */
    public final String playerId;

    /** The server the purchase was made for. */
    public final String serverId;

    /** The product identifier. */
    public final String productId;

    /** The product name, falling back to the product identifier. */
    public final String productName;

    /**
     * Copied unchanged from the delivery or the file, so it may be null.
     */
    public final String category;

    /**
     * Copied unchanged from the delivery or the file, so it may be null.
     */
    public final String variantId;

    /**
     * Copied unchanged from the delivery or the file, so it may be null.
     */
    public final String variantLabel;

    /** The quantity, at least 1. */
    public final int quantity;

    /**
     * Null when the delivery or file has no value. fromJson reads it as a Long and narrows it with
     * intValue.
     */
    public final Integer durationDays;

    /**
     * Null when absent, and narrowed from a Long in fromJson the same way as durationDays.
     */
    public final Integer openings;

    /** The item rewards of the delivery. */
    public final List<Delivery.Reward> rewards;

    /** The console commands to run, in order. */
    public final List<String> commands;

    /**
     * When the entry was stashed. An entry reloaded without a readable timestamp gets
     * Instant.EPOCH.
     */
    public final Instant receivedAt;

    /**
     * Private, so fromDelivery and fromJson are the only ways to create an entry, and both share
     * the fallbacks below.
     */
    private StashEntry(
            String deliveryId,
            String orderId,
            String playerId,
            String serverId,
            String productId,
            String productName,
            String category,
            String variantId,
            String variantLabel,
            int quantity,
            Integer durationDays,
            Integer openings,
            List<Delivery.Reward> rewards,
            List<String> commands,
            Instant receivedAt
    ) {
        this.deliveryId = deliveryId;
        this.orderId = orderId;
        this.playerId = playerId;
        this.serverId = serverId;
        this.productId = productId;
        // A null or empty name falls back to the id, so a name of "" with product id "vip" stores
        // "vip".
        this.productName = productName == null || productName.isEmpty() ? productId : productName;
        this.category = category;
        this.variantId = variantId;
        this.variantLabel = variantLabel;
        // Clamps to at least 1: a quantity of 0 or -3 becomes 1, while 5 stays 5.
        this.quantity = Math.max(1, quantity);
        this.durationDays = durationDays;
        this.openings = openings;
        this.rewards = rewards;
        this.commands = commands;
        this.receivedAt = receivedAt;
    }

    /**
     * @param delivery the delivery
     * @param now the time it was stashed
     * @return the entry
     */
    public static StashEntry fromDelivery(Delivery delivery, Instant now) {
        return new StashEntry(
                delivery.id,
                delivery.orderId,
                delivery.player,
                delivery.serverId,
                delivery.productId,
                delivery.productName,
                delivery.category,
                delivery.variantId,
                delivery.variantLabel,
                delivery.quantity,
                delivery.durationDays,
                delivery.openings,
                delivery.rewards,
                delivery.commands,
                now
        );
    }

    Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("deliveryId", deliveryId);
        out.put("orderId", orderId);
        out.put("player", playerId);
        out.put("server", serverId);
        out.put("productId", productId);
        out.put("productName", productName);
        out.put("category", category);
        out.put("variantId", variantId);
        out.put("variantLabel", variantLabel);
        out.put("quantity", quantity);
        out.put("durationDays", durationDays);
        out.put("openings", openings);
        // Each reward is written as an id, label and quantity map, which are the keys fromJson
        // reads back.
        List<Map<String, Object>> persistedRewards = new ArrayList<>();
        for (Delivery.Reward reward : rewards) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", reward.id);
            item.put("label", reward.label);
            item.put("quantity", reward.quantity);
            persistedRewards.add(item);
        }
        out.put("rewards", persistedRewards);
        // Puts a new list into the map, so the serialized form does not hold the entry's own
        // commands list.
        out.put("commands", new ArrayList<>(commands));
        // Instant.toString gives an ISO-8601 value that StoreData.instant parses back with
        // Instant.parse.
        out.put("receivedAt", receivedAt.toString());
        return out;
    }

    /**
     * @return the entry, or {@code null} when {@code raw} lacks the fields that identify it
     */
    static StashEntry fromJson(Map<String, Object> raw) {
        String deliveryId = Json.string(raw, "deliveryId");
        String playerId = Json.string(raw, "player");
        // Returns null without a delivery id or player, and StoreData.fromJson then skips the
        // entry.
        if (deliveryId == null || deliveryId.isEmpty() || playerId == null || playerId.isEmpty()) {
            return null;
        }

        List<Delivery.Reward> rewards = new ArrayList<>();
        for (Object value : Json.array(raw, "rewards")) {
            Map<String, Object> item = Json.object(value);
            String id = Json.string(item, "id");
            int quantity = Json.integer(item, "quantity", 0);
            // A reward missing its id, or with a quantity below 1 (absent counts as 0), is dropped
            // rather than failing the load.
            if (id != null && quantity > 0) {
                rewards.add(new Delivery.Reward(id, Json.string(item, "label"), quantity));
            }
        }
        List<String> commands = new ArrayList<>();
        for (Object value : Json.array(raw, "commands")) {
            // Non-string and blank command values are skipped, so only usable commands survive a
            // reload.
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                commands.add((String) value);
            }
        }

        Long duration = Json.integer(raw, "durationDays");
        Long openings = Json.integer(raw, "openings");
        Instant receivedAt = StoreData.instant(Json.string(raw, "receivedAt"));
        // A missing quantity defaults to 1 before the constructor clamps it, and a missing or
        // unreadable receivedAt becomes EPOCH.
        return new StashEntry(
                deliveryId,
                Json.string(raw, "orderId"),
                playerId,
                Json.string(raw, "server"),
                Json.string(raw, "productId"),
                Json.string(raw, "productName"),
                Json.string(raw, "category"),
                Json.string(raw, "variantId"),
                Json.string(raw, "variantLabel"),
                Json.integer(raw, "quantity", 1),
                duration == null ? null : Integer.valueOf(duration.intValue()),
                openings == null ? null : Integer.valueOf(openings.intValue()),
                rewards,
                commands,
                receivedAt == null ? Instant.EPOCH : receivedAt
        );
    }
}
