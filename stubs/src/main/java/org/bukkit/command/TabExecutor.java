// Stand-in for the Bukkit API (org.bukkit.command.TabExecutor), not the real thing.
package org.bukkit.command;

/** Both executor and completer. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
