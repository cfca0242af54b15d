// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder), not the real thing.
package org.bukkit.inventory;

/** Owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
