// Stand-in for the Bukkit API (org.bukkit.event.EventPriority), not the real thing.
package org.bukkit.event;

/** Listeners are called from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
