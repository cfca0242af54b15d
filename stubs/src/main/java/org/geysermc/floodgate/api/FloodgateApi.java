// Stand-in for floodgate's API (org.geysermc.floodgate.api.FloodgateApi), not the real thing.
package org.geysermc.floodgate.api;

import java.util.UUID;

/** Tells Bedrock players (joined through Geyser) from Java ones. */
public interface FloodgateApi {
    /** The API, or null while floodgate is not running. */
    static FloodgateApi getInstance() {
        return InstanceHolder.getApi();
    }

    boolean isFloodgatePlayer(UUID uuid);
}
