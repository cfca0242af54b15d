// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager), not the real thing.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Plugins by name, and the listeners of events. */
public interface PluginManager {
    /** The plugin of that name, enabled or not, or null. */
    Plugin getPlugin(String name);

    /** Registers the listener's {@code @EventHandler} methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for one event class. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
}
