// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity), not the real thing.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A human: a player, here. */
public interface HumanEntity extends Entity {
    @Override
    String getName();

    /** Opens the inventory, closing the one open before (with its close event). */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open inventory, firing its close event. */
    void closeInventory();
}
