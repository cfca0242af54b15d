// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent), not the real thing.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** A click on a slot of an open view. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot;
    private final int whichSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
        this.whichSlot = view.convertSlot(rawSlot);
    }

    /** The slot in the whole view: the top inventory first, then the player's. */
    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot in whichever inventory was clicked. */
    public int getSlot() {
        return whichSlot;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
