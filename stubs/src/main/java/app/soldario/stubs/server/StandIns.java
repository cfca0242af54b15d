// Stand-in for a Bukkit/Spigot server (part of it), not the real thing: switches on the stand-ins of other servers' plugins.
package app.soldario.stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import app.soldario.stubs.plugins.LuckPermsStandIn;
import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.geysermc.floodgate.api.InstanceHolder;

/**
 * The stand-in plugins switched on by {@code <serverFolder>/stand-ins.properties}:
 * {@code plugins=Vault,LuckPerms,NuVotifier,AuthMe,floodgate} (any of them) and
 * {@code groups=vip,premium} (the permission groups Vault and LuckPerms know). No file: none on.
 */
final class StandIns {
    static final List<String> KNOWN = List.of("Vault", "LuckPerms", "NuVotifier", "AuthMe", "floodgate");

    private final StandInServer server;
    private final List<String> names = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private final List<StandInPlugin> enabled = new ArrayList<>();

    StandIns(StandInServer server, File folder) {
        this.server = server;
        File file = new File(folder, "stand-ins.properties");
        if (!file.isFile()) return;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            server.logger.warning("Cannot read " + file + ": " + e.getMessage());
            return;
        }
        for (String name : list(properties.getProperty("plugins"))) {
            String known = null;
            for (String candidate : KNOWN) {
                if (candidate.equalsIgnoreCase(name)) known = candidate;
            }
            if (known == null) server.logger.warning("No stand-in for a plugin named " + name);
            else if (!names.contains(known)) names.add(known);
        }
        groups.addAll(list(properties.getProperty("groups")));
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        if (value == null) return out;
        for (String part : value.split(",")) {
            if (!part.isBlank()) out.add(part.trim());
        }
        return out;
    }

    boolean on(String name) {
        return names.contains(name);
    }

    /** Makes each one a plugin the plugin manager knows, with its services. */
    void enable() {
        for (String name : names) {
            StandInPlugin plugin = new StandInPlugin(name, server, server.printer.logger(name),
                    new File(server.pluginsFolder(), name));
            enabled.add(plugin);
            server.plugins().add(plugin);
            switch (name) {
                case "Vault" -> server.getServicesManager().register(Permission.class, new Permission(groups), plugin,
                        ServicePriority.Normal);
                case "LuckPerms" -> server.getServicesManager().register(LuckPerms.class, LuckPermsStandIn.create(groups),
                        plugin, ServicePriority.Normal);
                case "floodgate" -> InstanceHolder.set(server::isBedrock);
                default -> {
                }
            }
        }
        if (!names.isEmpty()) {
            server.printer.print("[server] stand-in plugins: " + String.join(", ", names)
                    + (groups.isEmpty() ? "" : " (groups: " + String.join(", ", groups) + ")"));
        }
    }

    void disable() {
        for (StandInPlugin plugin : enabled) {
            // No onDisable runs here, whereas Bukkit's disablePlugin calls the plugin's onDisable
            // and also cancels its scheduled tasks and unregisters its listeners.
            plugin.enabled = false;
            server.services.unregisterAll(plugin);
            if (plugin.name.equals("LuckPerms")) LuckPermsStandIn.close();
            if (plugin.name.equals("floodgate")) InstanceHolder.set(null);
        }
        enabled.clear();
    }

    /** How a stand-in appears to {@code getPlugin(name)}. */
    private static final class StandInPlugin implements Plugin {
        final String name;
        private final Server server;
        private final Logger logger;
        private final File dataFolder;
        private final PluginDescriptionFile description;
        volatile boolean enabled = true;

        StandInPlugin(String name, Server server, Logger logger, File dataFolder) {
            this.name = name;
            this.server = server;
            this.logger = logger;
            this.dataFolder = dataFolder;
            this.description = new PluginDescriptionFile(name, "stand-in", null);
        }

        @Override
        public File getDataFolder() {
            return dataFolder;
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return description;
        }

        @Override
        public Server getServer() {
            return server;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public Logger getLogger() {
            return logger;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return description.getFullName();
        }
    }
}
