package app.soldario.minecraft.api;

import java.time.Instant;
import java.util.Map;

/** The store's refusal of a purchase because of a limit of the product. */
public final class PurchaseLimit {

    /** "once", "cooldown" or "pending". */
    public final String reason;
    /** When the product can be bought again, or null. */
    public final Instant availableAt;
    public final String productId;

    private PurchaseLimit(String reason, Instant availableAt, String productId) {
        this.reason = reason;
        this.availableAt = availableAt;
        this.productId = productId;
    }

    /** Null unless the refusal is the store's {@code purchase_limit}. */
    public static PurchaseLimit of(ApiException error, String productId) {
        if (error == null || !"purchase_limit".equals(error.code()))
            return null;
        Map<String, Object> details = error.details();
        String limited = Json.string(details, "productId");
        return new PurchaseLimit(Json.string(details, "reason"),
                Handshake.instant(Json.string(details, "availableAt")),
                limited == null ? productId : limited);
    }
}
