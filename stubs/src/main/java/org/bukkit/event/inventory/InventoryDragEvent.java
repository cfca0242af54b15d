// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryDragEvent), not the real thing.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** Items dragged across slots of an open view. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
