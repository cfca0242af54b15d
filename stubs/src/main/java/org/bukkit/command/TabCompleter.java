// Stand-in for the Bukkit API (org.bukkit.command.TabCompleter), not the real thing.
package org.bukkit.command;

import java.util.List;

/** Completes a command's last argument; null leaves it to the server (player names). */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
