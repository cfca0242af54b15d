// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory), not the real thing.
package org.bukkit.inventory;

/** Numbered slots holding item stacks. */
public interface Inventory {
    int getSize();

    /** The stack in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Puts the stack in the slot; null empties it. */
    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
