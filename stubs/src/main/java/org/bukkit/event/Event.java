// Stand-in for the Bukkit API (org.bukkit.event.Event), not the real thing.
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners of its handler list. */
public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
