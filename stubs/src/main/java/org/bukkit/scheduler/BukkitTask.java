// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask), not the real thing.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
