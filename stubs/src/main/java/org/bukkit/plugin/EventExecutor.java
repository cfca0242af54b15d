// Stand-in for the Bukkit API (org.bukkit.plugin.EventExecutor), not the real thing.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Hands an event to a listener. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
