// Stand-in for the Bukkit API (org.bukkit.event.Cancellable), not the real thing.
package org.bukkit.event;

/** An event a listener can cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
