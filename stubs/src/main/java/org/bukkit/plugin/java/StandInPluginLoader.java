// Stand-in for Bukkit's plugin loading (org.bukkit.plugin.java), not the real thing: the hook the stand-in server uses.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Makes plugins and switches them on and off, as the real server's loader does. Not plugin API. */
public final class StandInPluginLoader {
    record Init(Server server, PluginDescriptionFile description, File dataFolder,
                URLClassLoader classLoader, Logger logger) {
    }

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private StandInPluginLoader() {
    }

    /** Constructs the plugin's main class with its server, description, folder, loader and logger. */
    public static JavaPlugin create(Class<? extends JavaPlugin> main, Server server, PluginDescriptionFile description,
                                    File dataFolder, URLClassLoader classLoader, Logger logger)
            throws ReflectiveOperationException {
        PENDING.set(new Init(server, description, dataFolder, classLoader, logger));
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** As the real one: the flag changes first, then onEnable or onDisable runs. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        if (plugin.isEnabled == enabled) return;
        plugin.isEnabled = enabled;
        if (enabled) plugin.onEnable();
        else plugin.onDisable();
    }
}
