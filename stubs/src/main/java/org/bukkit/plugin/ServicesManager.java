// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager), not the real thing.
package org.bukkit.plugin;

/** Services that plugins provide to each other. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The registration of highest priority for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
