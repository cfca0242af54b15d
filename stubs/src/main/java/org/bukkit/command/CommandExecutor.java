// Stand-in for the Bukkit API (org.bukkit.command.CommandExecutor), not the real thing.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
