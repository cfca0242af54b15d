package app.soldario.minecraft.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An order of the store: paid, or waiting for its payment. */
public final class Order {

    public final String id;
    public final String status;
    /** The product name, with the variant label when there is one. */
    public final String title;
    /** Where the player pays a pending order, or null. */
    public final String paymentUrl;
    /** The product ids the order holds. */
    public final List<String> productIds;

    private Order(String id, String status, String title, String paymentUrl, List<String> productIds) {
        this.id = id;
        this.status = status;
        this.title = title;
        this.paymentUrl = paymentUrl;
        this.productIds = productIds;
    }

    /** Null for an answer without an id or a status, which is not an order. */
    public static Order from(Map<String, Object> json) {
        String id = Json.string(json, "id");
        String status = Json.string(json, "status");
        if (id == null || status == null)
            return null;
        List<String> products = new ArrayList<>();
        for (Object item : Json.array(json, "items")) {
            String productId = Json.string(Json.object(item), "productId");
            if (productId != null)
                products.add(productId);
        }
        return new Order(id, status, Json.string(json, "title"), Json.string(json, "paymentUrl"),
                Collections.unmodifiableList(products));
    }

    public boolean isPaid() {
        return "paid".equals(status);
    }

    /** Pending, with a link to pay it. */
    public boolean canBePaid() {
        return "pending".equals(status) && paymentUrl != null && !paymentUrl.isEmpty();
    }

    public boolean holds(String productId) {
        return productIds.contains(productId);
    }
}
