// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin), not the real thing.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plugin loaded by the server. */
public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Server getServer();

    boolean isEnabled();

    Logger getLogger();

    String getName();
}
