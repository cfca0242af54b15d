// Stand-in for the Bukkit API (org.bukkit.event.HandlerList), not the real thing.
package org.bukkit.event;

/**
 * Identifies which listeners an event reaches: a listener registered for an event class hears
 * the events whose {@link Event#getHandlers()} is that class's list. The stand-in server keeps the
 * registrations itself.
 */
public class HandlerList {
}
