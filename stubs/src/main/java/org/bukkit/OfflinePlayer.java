// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer), not the real thing.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();

    /** The name, or null when the server never saw this player. */
    String getName();

    boolean isOnline();
}
