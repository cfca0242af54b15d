/*
 * Adapts a Bukkit server to the core's Platform interface. Main-thread and delayed work go through
 * Scheduler, async tasks go to a two-thread daemon pool, and online players, the command map and
 * Floodgate are reached by reflection. The ready set records online players that passed the login
 * gate; newlyReady grows and prunes it, and readyPlayers reads it. Permission backends are looked
 * up lazily with a 30-second wait after a miss, and reload replaces the login gate and clears that
 * lookup.
 */
package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.Soldario;
import app.soldario.minecraft.core.GamePlayer;
import app.soldario.minecraft.core.Log;
import app.soldario.minecraft.core.PermissionBackend;
import app.soldario.minecraft.core.Platform;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/**
 * Everything version-specific behind {@link Platform}: one instance per
 * plugin enable, so its caches reset together with the plugin.
 */
final class BukkitPlatform implements Platform, Soldario.CommandLabel {

    /**
     * Resolved once per class load. onlinePlayers invokes it with a null receiver because the
     * method is static.
     */
    private static final Method ONLINE_PLAYERS = Reflect.method(Bukkit.class, "getOnlinePlayers");

    private final SoldarioBukkit plugin;
    private final ServerVersion version;
    private final Scheduler scheduler;
    private final Chat chat;
    private final Effects effects;
    private final Log log;
    private final ExecutorService http;

    private LoginGate loginGate;
    private PermissionBackend permissions;
    /** a remembered null must expire or a late permission plugin stays unseen forever */
    private Instant nextPermissionLookup = Instant.EPOCH;
    private Method commandMapGetter;
    private Object floodgate;
    private Method floodgateCheck;
    /**
     * UUIDs of online players that have passed the login gate. newlyReady adds and prunes them,
     * and forget removes one.
     */
    private final Set<UUID> ready = new HashSet<>();

    BukkitPlatform(SoldarioBukkit plugin, ServerVersion version, boolean waitForLogin) {
        this.plugin = plugin;
        this.version = version;
        this.scheduler = new Scheduler(plugin, version.folia);
        this.chat = new Chat(version);
        this.effects = new Effects(version);
        this.log = new PluginLog(plugin.getLogger());
        AtomicInteger workers = new AtomicInteger();
        // At most two tasks run at once and the rest queue. Daemon threads do not keep the JVM
        // alive, and they are named with a counter starting at 1.
        this.http = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "soldaRio HTTP " + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        this.loginGate = new LoginGate(waitForLogin);
        // Looked up once on the server's runtime class; checkCommand and storeCommand invoke it on
        // each call.
        this.commandMapGetter = Reflect.method(Bukkit.getServer().getClass(), "getCommandMap");
        // Floodgate is optional. Without its class, floodgate stays null and isBedrock always
        // returns false.
        Class<?> floodgateClass = Reflect.classOrNull("org.geysermc.floodgate.api.FloodgateApi");
        if (floodgateClass != null) {
            this.floodgate = Reflect.call(Reflect.method(floodgateClass, "getInstance"), null);
            this.floodgateCheck = Reflect.method(floodgateClass, "isFloodgatePlayer", UUID.class);
        }
    }

    Scheduler scheduler() {
        return scheduler;
    }

    Chat chat() {
        return chat;
    }

    Effects effects() {
        return effects;
    }

    ServerVersion version() {
        return version;
    }

    LoginGate loginGate() {
        return loginGate;
    }

    /** applies a changed Login API setting on {@code /soldario reload} */
    void resetLoginGate(boolean waitForLogin) {
        this.loginGate = new LoginGate(waitForLogin);
    }

    void shutdown() {
        http.shutdown();
        try {
            // Waits at most 3 seconds for running tasks. An interrupt restores the thread's flag
            // and ends the wait early.
            http.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** false whenever Floodgate is absent or does not know the player */
    boolean isBedrock(Player player) {
        return floodgate != null
                && Boolean.TRUE.equals(Reflect.call(floodgateCheck, floodgate, player.getUniqueId()));
    }

    /** {@code Bukkit.getOnlinePlayers()} is a collection on newer servers and an array on older ones */
    @SuppressWarnings("unchecked")
    List<Player> onlinePlayers() {
        Object players = Reflect.call(ONLINE_PLAYERS, null);
        // Either shape becomes a List. Anything else, including a failed reflective call returning
        // null, yields an empty list.
        if (players instanceof Collection<?>) return new ArrayList<>((Collection<Player>) players);
        if (players instanceof Player[]) return Arrays.asList((Player[]) players);
        return Collections.emptyList();
    }

    /**
     * Online players that passed the login gate since the last call;
     * players who left are forgotten.
     */
    List<Player> newlyReady() {
        // Example: A is already ready, B now passes the gate and C does not. The result is [B] and
        // the set becomes {A, B}.
        List<Player> fresh = new ArrayList<>();
        Set<UUID> online = new HashSet<>();
        for (Player player : onlinePlayers()) {
            online.add(player.getUniqueId());
            if (!ready.contains(player.getUniqueId()) && loginGate.isLoggedIn(player)) {
                ready.add(player.getUniqueId());
                fresh.add(player);
            }
        }
        // Players who left are dropped here, so on rejoin they must pass the gate again and are
        // reported as fresh.
        ready.retainAll(online);
        return fresh;
    }

    void forget(UUID player) {
        ready.remove(player);
    }

    // -- Platform --

    @Override
    public String serverName() {
        return version.serverName();
    }

    @Override
    public String pluginVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public File dataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public Log log() {
        return log;
    }

    @Override
    public void runMain(Runnable task) {
        scheduler.runMain(task);
    }

    @Override
    public void runLater(Runnable task, long millis) {
        // Milliseconds become ticks at 50 ms each, with a floor of 1. So 120 ms gives 2 ticks and
        // 30 ms gives 1.
        scheduler.runLater(task, Math.max(1, millis / 50));
    }

    @Override
    public void runAsync(Runnable task) {
        try {
            http.execute(task);
        } catch (RuntimeException rejected) {
            // the pool is already shut down
        }
    }

    @Override
    public List<GamePlayer> readyPlayers() {
        List<GamePlayer> out = new ArrayList<>();
        for (Player player : onlinePlayers()) {
            if (ready.contains(player.getUniqueId())) out.add(new BukkitPlayer(this, player));
        }
        return out;
    }

    @Override
    public GamePlayer player(String name) {
        for (Player player : onlinePlayers()) {
            // Only the player's name is lowercased, so callers must pass a lowercase name. "Steve"
            // never matches.
            if (player.getName().toLowerCase(Locale.ROOT).equals(name)) {
                return new BukkitPlayer(this, player);
            }
        }
        return null;
    }

    GamePlayer wrap(Player player) {
        return new BukkitPlayer(this, player);
    }

    @Override
    public CommandCheck checkCommand(String name) {
        Object commandMap = Reflect.call(commandMapGetter, Bukkit.getServer());
        // Without a command map the answer is UNSURE rather than UNKNOWN.
        if (commandMap == null) return CommandCheck.UNSURE;
        Method getCommand = Reflect.method(commandMap.getClass(), "getCommand", String.class);
        if (Reflect.call(getCommand, commandMap, name.toLowerCase(Locale.ROOT)) != null) return CommandCheck.KNOWN;
        // When no command is found, hybrid servers older than version 13 get UNSURE; every other
        // server gets UNKNOWN.
        return version.hybrid && !version.atLeast(13) ? CommandCheck.UNSURE : CommandCheck.UNKNOWN;
    }

    @Override
    public boolean dispatch(String command) {
        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    @Override
    public int onlineCount() {
        return onlinePlayers().size();
    }

    @Override
    public int maxPlayers() {
        return Bukkit.getMaxPlayers();
    }

    @Override
    public PermissionBackend permissions() {
        // A found backend is returned from cache. A miss also returns null until
        // nextPermissionLookup, so one miss at t=0 means no new search before t=30 s.
        if (permissions != null || Instant.now().isBefore(nextPermissionLookup)) return permissions;
        nextPermissionLookup = Instant.now().plusSeconds(30);
        // LuckPerms is optional: class-loading it on a server without the plugin throws
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                permissions = LuckPermsBackend.create();
            } catch (LinkageError ignored) {
                // installed but incompatible: Vault may still apply
                permissions = null;
            }
        }
        // Vault is tried when LuckPerms is absent or failed to link.
        if (permissions == null) permissions = VaultBackend.create();
        return permissions;
    }

    /** {@code /soldario reload}: an added or removed permission plugin applies */
    void resetPermissions() {
        permissions = null;
        nextPermissionLookup = Instant.EPOCH;
    }

    @Override
    public String storeCommand() {
        Object commandMap = Reflect.call(commandMapGetter, Bukkit.getServer());
        Object found = commandMap == null ? null
                : Reflect.call(Reflect.method(commandMap.getClass(), "getCommand", String.class), commandMap, "store");
        // If the store command is ours, "/store" is used. If another plugin owns it, the
        // namespaced form is used. If there is no store command, "/store" is still used.
        if (found instanceof PluginCommand && ((PluginCommand) found).getPlugin() == plugin) return "/store";
        // the short form is ours only if no other plugin owns it
        return found instanceof Command ? "/soldario:store" : "/store";
    }

    /**
     * Routes the core's Log levels to the plugin's java.util.logging Logger, with error mapped to
     * SEVERE.
     */
    private static final class PluginLog implements Log {
        private final Logger logger;

        PluginLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void warning(String message) {
            logger.warning(message);
        }

        @Override
        public void error(String message) {
            logger.severe(message);
        }

        @Override
        public void error(String message, Throwable cause) {
            logger.log(Level.SEVERE, message, cause);
        }
    }
}
