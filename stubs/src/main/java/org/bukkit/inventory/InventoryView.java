// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView), not the real thing.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees while an inventory is open: it on top, his own below. */
public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract HumanEntity getPlayer();

    /** A raw slot of the view as a slot of the inventory it falls in (the player's hotbar is 0-8). */
    public int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int own = rawSlot - top;
        return own < 27 ? own + 9 : own - 27;
    }
}
