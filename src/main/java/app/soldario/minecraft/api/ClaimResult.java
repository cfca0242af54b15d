package app.soldario.minecraft.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Answer of claiming: the claim token to use with complete/fail plus the claimed items. */
public final class ClaimResult {

    /** Proves the ownership of the claim for confirming and failing it. */
    public final String claimToken;
    public final List<Delivery> items;

    private ClaimResult(String claimToken, List<Delivery> items) {
        this.claimToken = claimToken;
        this.items = items;
    }

    static ClaimResult from(Map<String, Object> answer) {
        List<Delivery> items = new ArrayList<>();
        // Entries that Delivery.from rejects are dropped, so items may be shorter than the array
        // in the answer.
        for (Object entry : Json.array(answer, "items")) {
            Delivery delivery = Delivery.from(Json.object(entry));
            if (delivery != null)
                items.add(delivery);
        }
        // The claim token is taken as given and may be null. The list is read-only.
        return new ClaimResult(Json.string(answer, "claimToken"), Collections.unmodifiableList(items));
    }
}
