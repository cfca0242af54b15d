// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta), not the real thing.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;

/** An item's name, lore and flags. */
public interface ItemMeta {
    String getDisplayName();

    void setDisplayName(String name);

    /** A copy of the lore, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... itemFlags);
}
