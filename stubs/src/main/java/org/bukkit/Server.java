// Stand-in for the Bukkit API (org.bukkit.Server), not the real thing.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server; {@link Bukkit}'s static methods hand over to these. */
public interface Server {
    String getName();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    boolean isPrimaryThread();

    /** The plugin command with this label or {@code plugin:label}, or null. */
    PluginCommand getPluginCommand(String name);
}
