// Stand-in for the Bukkit API (org.bukkit.entity.Player), not the real thing.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/** A player who is (or was) online. */
public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    @Override
    boolean isOnline();

    /** The client's language, e.g. {@code en_us}. */
    String getLocale();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    @Deprecated
    void sendTitle(String title, String subtitle);

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    /** Spigot's additions: chat components. */
    class Spigot {
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
