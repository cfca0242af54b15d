/*
 * Reads one claimed item from its JSON map into immutable public fields, with fallbacks filled in.
 * The private constructor reads every field, and the static factory then discards the result when
 * the delivery id or player is missing. Reward entries and command strings are filtered as they
 * are read, and the kept ones go into unmodifiable lists. Quantity is forced to at least 1, and
 * the product name falls back to the product id.
 */
package app.soldario.minecraft.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One item of the claim answer: everything a command runner needs to deliver, with a fixed
 * {@link #productName}/{@link #rewards}. {@link #commands} holds the non-blank commands of the
 * answer, possibly none.
 */
public final class Delivery {

    /** One content item of the article, fixed in name and quantity. */
    public static final class Reward {

        public final String id;
        public final String label;
        public final int quantity;

        public Reward(String id, String rawLabel, int quantity) {
            this.id = id;
            // A null or empty label falls back to the id, so Reward("gem", "", 3) gets the label
            // "gem".
            this.label = rawLabel == null || rawLabel.isEmpty() ? id : rawLabel;
            this.quantity = quantity;
        }
    }

    public final String id;
    public final String orderId;
    public final String player;
    public final String serverId;
    public final String productId;
    public final String productName;
    public final String category;
    public final String variantId;
    public final String variantLabel;
    public final int quantity;
    public final Integer durationDays;
    public final Integer openings;
    public final List<Reward> rewards;
    public final List<String> commands;

    private Delivery(Map<String, Object> json) {
        this.id = Json.string(json, "id");
        this.orderId = Json.string(json, "orderId");
        this.player = Json.string(json, "player");
        this.serverId = Json.string(Json.object(json, "server"), "id");
        Map<String, Object> product = Json.object(json, "product");
        this.productId = Json.string(product, "id");
        String name = Json.string(product, "name");
        // A missing or empty name falls back to productId, so callers always have some text to
        // show when the answer has a product id.
        this.productName = name == null || name.isEmpty() ? productId : name;
        this.category = Json.string(product, "category");
        Map<String, Object> variant = Json.object(json, "variant");
        this.variantId = Json.string(variant, "id");
        this.variantLabel = Json.string(variant, "label");
        // A quantity of 0 or -2 becomes 1, and a missing quantity defaults to 1.
        this.quantity = Math.max(1, Json.integer(json, "quantity", 1));
        // These stay null when the answer carries no number, so callers can tell an absent value
        // from zero.
        Long days = Json.integer(json, "durationDays");
        this.durationDays = days == null ? null : days.intValue();
        Long openings = Json.integer(json, "openings");
        this.openings = openings == null ? null : openings.intValue();

        List<Reward> rewards = new ArrayList<>();
        for (Object entry : Json.array(json, "rewards")) {
            Map<String, Object> reward = Json.object(entry);
            String rewardId = Json.string(reward, "id");
            int quantity = Json.integer(reward, "quantity", 0);
            // A reward is kept only when it has an id and a quantity above zero; all other entries
            // are dropped silently.
            if (rewardId != null && quantity > 0)
                rewards.add(new Reward(rewardId, Json.string(reward, "label"), quantity));
        }
        this.rewards = Collections.unmodifiableList(rewards);

        List<String> commands = new ArrayList<>();
        // Non-string entries and whitespace-only strings are dropped, but kept commands are stored
        // untrimmed.
        for (Object entry : Json.array(json, "commands"))
            if (entry instanceof String && !((String) entry).trim().isEmpty())
                commands.add((String) entry);
        this.commands = Collections.unmodifiableList(commands);
    }

    /** Null for items missing the minimum a reportable delivery needs. */
    static Delivery from(Map<String, Object> json) {
        Delivery delivery = new Delivery(json);
        // The id and player are the minimum needed to report the delivery back; other fields may
        // still be null.
        return delivery.id == null || delivery.player == null ? null : delivery;
    }
}
