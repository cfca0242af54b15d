// Stand-in for the Bukkit API (org.bukkit.event.Listener), not the real thing.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods listen to events. */
public interface Listener {
}
