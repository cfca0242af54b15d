// Stand-in for the Bukkit API (org.bukkit.plugin.ServicePriority), not the real thing.
package org.bukkit.plugin;

/** How strongly a provider wants to be the one used. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
