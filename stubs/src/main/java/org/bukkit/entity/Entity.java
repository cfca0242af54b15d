// Stand-in for the Bukkit API (org.bukkit.entity.Entity), not the real thing.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** Something in a world. */
public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    boolean isDead();
}
