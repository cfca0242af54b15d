// Stand-in for the Bukkit API (org.bukkit.event.EventException), not the real thing.
package org.bukkit.event;

/** Thrown by an event executor when its listener failed. */
public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException(String message) {
        super(message);
    }
}
