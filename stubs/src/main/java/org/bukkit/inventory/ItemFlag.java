// Stand-in for the Bukkit API (org.bukkit.inventory.ItemFlag), not the real thing.
package org.bukkit.inventory;

/** Details an item's tooltip can hide. */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_DYE
}
