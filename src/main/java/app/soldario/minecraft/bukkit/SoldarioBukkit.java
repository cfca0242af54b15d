/*
 * Entry point that builds the platform and the core on enable and takes them down on disable. On
 * enable, defaults are installed before settings and texts load. The platform is built before the
 * bundled connection file is applied, and the core starts before listeners, commands and the
 * repeating tick are registered. reload repeats the load steps against the running core, and tick
 * hands newly ready players to the core before the core's own tick. Open store menus are kept per
 * player UUID so disable can close them.
 */
package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.api.Json;
import app.soldario.minecraft.core.Soldario;
import app.soldario.minecraft.core.ConnectionSettings;
import app.soldario.minecraft.core.Settings;
import app.soldario.minecraft.core.Texts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * soldaRio plugin entry point for Bukkit-based servers.
 */
public final class SoldarioBukkit extends JavaPlugin {

    /** connection file bundled in the jar; applied once per content hash, recorded in {@link #EMBEDDED_APPLIED} */
    private static final String EMBEDDED_SETTINGS = "soldario.json";
    /**
     * Holds the SHA-256 of the last bundled soldario.json that was applied.
     */
    private static final String EMBEDDED_APPLIED = ".embedded-key";

    /** matches the bundled files; translations added in lang/ are picked up too */
    private static final String[] BUNDLED_LANGUAGES = {"ru", "en"};

    private ServerVersion version;
    private PluginFiles files;
    private BukkitPlatform platform;
    private Soldario core;
    /**
     * Holds the menu currently open for each player. menuOpened and menuClosed update it, and
     * onDisable clears it.
     */
    private final Map<UUID, StoreMenu> menus = new HashMap<>();

    @Override
    public void onEnable() {
        version = ServerVersion.detect();
        files = new PluginFiles(this);
        // Runs before loading, so config.yml and the bundled language files exist on first run.
        installDefaults();
        Settings settings = loadSettings();
        Texts texts = loadTexts(settings);

        platform = new BukkitPlatform(this, version, settings.waitForLogin);
        // Runs before the core is created, so a connection file written from the jar is already on
        // disk when the core starts.
        applyEmbeddedSettings(texts);
        core = new Soldario(platform, settings, texts);
        core.start();

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        register("store", new StoreCommand(this));
        register("soldario", new AdminCommand(this));

        if (VoteListener.register(this)) {
            getLogger().info("NuVotifier found: votes are told to the store for its rewards");
        }

        platform.scheduler().repeat(this::tick, 20L);
        getLogger().info(texts.console("console.loaded", getDescription().getVersion(),
                platform.serverName(), describeSetup(texts, settings)));
        // A non-null problem means the login gate could not use its login API. This only logs a
        // warning; enabling continues.
        if (platform.loginGate().problem() != null) {
            getLogger().warning(texts.console("console.login_api_missing", platform.loginGate().problem()));
        }
    }

    @Override
    public void onDisable() {
        // platform is null if onEnable failed before creating it. Only players with a tracked menu
        // get their inventory closed.
        for (Player player : platform == null ? new ArrayList<Player>() : platform.onlinePlayers()) {
            if (menus.containsKey(player.getUniqueId())) {
                try {
                    player.closeInventory();
                } catch (RuntimeException ignored) {
                    // closing is best effort while disabling
                }
            }
        }
        menus.clear();
        // The core stops before the scheduler is cancelled and the HTTP pool shut down.
        if (core != null) core.stop();
        if (platform != null) {
            platform.scheduler().cancelAll();
            platform.shutdown();
        }
        // A null core makes tick, checkReady and AdminCommand return early from now on.
        core = null;
    }

    /** {@code /soldario reload}: reloads settings and texts into the running core */
    void reload() {
        // This assumes a completed onEnable, since platform and core are used without null checks.
        installDefaults();
        Settings settings = loadSettings();
        Texts texts = loadTexts(settings);
        // Gate and permissions are reset before describeSetup runs, so the logged setup line
        // reflects the new state.
        platform.resetLoginGate(settings.waitForLogin);
        platform.resetPermissions();
        applyEmbeddedSettings(texts);
        core.reload(settings, texts);
        getLogger().info(texts.console("console.loaded", getDescription().getVersion(),
                platform.serverName(), describeSetup(texts, settings)));
    }

    Soldario core() {
        return core;
    }

    BukkitPlatform platform() {
        return platform;
    }

    StoreMenu menuOf(UUID player) {
        return menus.get(player);
    }

    void menuOpened(UUID player, StoreMenu menu) {
        menus.put(player, menu);
    }

    /** only drops the entry if it is still this menu: a reopen may have registered a new one already */
    void menuClosed(UUID player, StoreMenu menu) {
        if (menus.get(player) == menu) menus.remove(player);
    }

    private void tick() {
        if (core == null) return;
        checkReady();
        core.tick();
    }

    /** hands players that newly passed the login gate to the core */
    void checkReady() {
        if (core == null) return;
        // Each newly ready player is wrapped and passed to the core once, until it leaves or is
        // forgotten.
        for (Player player : platform.newlyReady()) core.playerReady(platform.wrap(player));
    }

    private String describeSetup(Texts texts, Settings settings) {
        String delivery = texts.console(settings.delivery == Settings.Delivery.AUTO
                ? "console.delivery_auto" : "console.delivery_box");
        String permissions = platform.permissions() == null
                ? texts.console("console.none") : platform.permissions().name();
        String loginGate = platform.loginGate().name() == null
                ? texts.console("console.none") : platform.loginGate().name();
        return texts.console("console.setup", delivery, permissions, loginGate);
    }

    private void register(String name, TabExecutor executor) {
        PluginCommand command = getCommand(name);
        // getCommand returns null for a name the plugin does not declare, so that command is
        // skipped silently.
        if (command == null) return;
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void installDefaults() {
        try {
            // If the folder cannot be created, one warning is logged and no default file is
            // installed.
            if (!getDataFolder().isDirectory() && !getDataFolder().mkdirs()) {
                throw new IOException("cannot create " + getDataFolder());
            }
            files.install("config.yml");
            for (String language : BUNDLED_LANGUAGES) files.install("lang/" + language + ".yml");
        } catch (IOException e) {
            getLogger().warning("soldaRio: " + e.getMessage());
        }
    }

    private Settings loadSettings() {
        // Out parameter: yaml sets problem[0] when it has a reason to report.
        String[] problem = new String[1];
        Map<String, Object> document = files.yaml(new File(getDataFolder(), "config.yml"), problem);
        if (document == null) {
            if (problem[0] != null) getLogger().warning(problem[0]);
            // When config.yml cannot be read, the bundled copy is used instead, and a warning is
            // logged only if a problem was given.
            document = files.bundledYaml("config.yml");
        }
        return Settings.from(document);
    }

    private Texts loadTexts(Settings settings) {
        Map<String, Map<String, String>> bundled = new LinkedHashMap<>();
        for (String language : BUNDLED_LANGUAGES) {
            bundled.put(language, PluginFiles.flatten(files.bundledYaml("lang/" + language + ".yml")));
        }
        Map<String, Map<String, String>> external = new LinkedHashMap<>();
        File folder = new File(getDataFolder(), "lang");
        File[] found = folder.listFiles();
        if (found != null) {
            for (File file : found) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                // Files are matched case-insensitively and keyed by name without extension, so
                // "DE.yml" becomes "de". Unreadable files are skipped with a warning.
                if (!name.endsWith(".yml")) continue;
                String[] problem = new String[1];
                Map<String, Object> document = files.yaml(file, problem);
                if (document == null) {
                    if (problem[0] != null) getLogger().warning(problem[0]);
                    continue;
                }
                external.put(name.substring(0, name.length() - ".yml".length()), PluginFiles.flatten(document));
            }
        }
        return new Texts(bundled, external, settings.language, settings.playerLanguage);
    }

    /**
     * Saves the jar's {@code soldario.json} to the standard connection file,
     * hash-gated so a key changed later is never overwritten by a bundled
     * file that did not change.
     */
    private void applyEmbeddedSettings(Texts t) {
        byte[] bytes = files.resource(EMBEDDED_SETTINGS);
        if (bytes == null) return;
        String sum = PluginFiles.sha256(bytes);
        File marker = new File(getDataFolder(), EMBEDDED_APPLIED);
        try {
            // A marker matching this hash means the bundle was already applied. This keeps a key
            // later set with /soldario key from being overwritten on restart.
            if (marker.isFile() && new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim().equals(sum)) {
                return;
            }
            Map<String, Object> document = Json.parseObject(new String(bytes, StandardCharsets.UTF_8));
            String api = Json.string(document, "apiUrl");
            String key = Json.string(document, "key");
            String server = Json.string(document, "server");
            // A missing or invalid key returns without writing the marker, so the file is checked
            // again on the next enable or reload.
            if (key == null || ConnectionSettings.keyProblem(key, t) != null) return;
            File settings = new File(getDataFolder(), ConnectionSettings.FILE_NAME);
            // apiUrl defaults when the bundle omits it; server may stay null.
            ConnectionSettings.write(settings, api == null ? ConnectionSettings.DEFAULT_API_URL : api, key, server);
            // the hash lands last: a failed write gets retried, not silently skipped
            Files.write(marker.toPath(), sum.getBytes(StandardCharsets.UTF_8));
            getLogger().info(t.console("console.key_from_jar", settings.getPath()));
        } catch (IOException | RuntimeException e) {
            // Parse and write failures are logged. The marker is not written, so the next attempt
            // retries.
            getLogger().warning(t.console("console.key_from_jar_failed", String.valueOf(e.getMessage())));
        }
    }
}
