// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender), not the real thing.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
