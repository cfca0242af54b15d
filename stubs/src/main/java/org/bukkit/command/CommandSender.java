// Stand-in for the Bukkit API (org.bukkit.command.CommandSender), not the real thing.
package org.bukkit.command;

/** Whoever runs a command: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
