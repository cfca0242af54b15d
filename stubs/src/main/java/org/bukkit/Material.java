// Stand-in for the Bukkit API (org.bukkit.Material), not the real thing: a few of the item types.
package org.bukkit;

import java.util.Locale;

/** Item types by their 1.13+ names. */
public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, TNT, TORCH,
    CHEST, ENDER_CHEST, HOPPER, BARRIER, BEACON,
    PAPER, BOOK, WRITABLE_BOOK, ENCHANTED_BOOK, MAP, NAME_TAG, CLOCK, COMPASS, ARROW, BOW,
    COAL, IRON_INGOT, GOLD_INGOT, GOLD_NUGGET, DIAMOND, EMERALD, NETHERITE_INGOT, NETHER_STAR,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    DIAMOND_PICKAXE, DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS, ELYTRA,
    BREAD, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, COOKED_BEEF, CAKE,
    EXPERIENCE_BOTTLE, POTION, TOTEM_OF_UNDYING, FIREWORK_ROCKET, PLAYER_HEAD,
    RED_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    /**
     * The material of a name as players type it: any case, an optional {@code minecraft:}, spaces
     * for underscores. Null when there is none.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name;
        if (filtered.startsWith("minecraft:")) filtered = filtered.substring("minecraft:".length());
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (material.name().equals(filtered)) return material;
        }
        return null;
    }
}
