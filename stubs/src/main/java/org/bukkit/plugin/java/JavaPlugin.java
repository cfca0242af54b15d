// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin), not the real thing.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin's main class. Made by the server's loader only ({@link StandInPluginLoader}), which
 * hands it its server, description, folder, class loader and logger while it is constructed.
 */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final URLClassLoader classLoader;
    private final Logger logger;
    boolean isEnabled;

    public JavaPlugin() {
        StandInPluginLoader.Init init = StandInPluginLoader.PENDING.get();
        if (init == null) {
            throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        }
        this.server = init.server();
        this.description = init.description();
        this.dataFolder = init.dataFolder();
        this.classLoader = init.classLoader();
        this.logger = init.logger();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The command this plugin declares in its plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ENGLISH);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(description.getName().toLowerCase(Locale.ENGLISH) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file of the plugin's own jar (its class loader's entries only), or null. */
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader.findResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
