// Stand-in for a Bukkit/Spigot server, not the real thing: loads plugins and plays players from console lines.
package app.soldario.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import fr.xephi.authme.api.v3.AuthMeApi;
import org.yaml.snakeyaml.Yaml;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A small server behind the stand-in Bukkit API. {@code java -jar stand-in-server.jar <serverFolder>}
 * loads {@code plugins/*.jar}, then runs console lines from stdin until {@code stop}: console
 * commands, and players' actions ({@code join}, {@code quit}, {@code <name> /<command>}, ...). What
 * players receive is printed with their names. One main thread ticks 20 times a second and runs
 * the console lines, the scheduled tasks, and plugin enable and disable.
 *
 * <p>Tests use it in-process: {@link #start}, {@link #run}, {@link #output}, {@link #await},
 * {@link #stop}.
 */
public final class StandInServer implements Server {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    final Printer printer = new Printer();
    final Logger logger = printer.logger("Server");
    final StandInServices services = new StandInServices();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console = new Console();
    private final File folder;
    private final StandIns standIns;
    private final List<JavaPlugin> loaded = new ArrayList<>();
    /** Permissions a plugin.yml gives players by default ({@code default: true} or {@code not op}). */
    private final List<String> playerPermissions = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final BlockingQueue<FutureTask<?>> queue = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;

    private StandInServer(File folder) {
        this.folder = folder;
        this.standIns = new StandIns(this, folder);
        commandMap.add("give", null, new Give());
        commandMap.add("say", null, new Say());
    }

    // -- running it --

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -jar stand-in-server.jar <serverFolder>");
            System.exit(2);
        }
        StandInServer server = start(new File(args[0]));
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (echo) System.out.println("> " + line);
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Starts a server on the folder: the stand-in plugins of its stand-ins.properties, each
     * {@code plugins/*.jar}, and, when class path entries are given, one more plugin from them (a
     * directory with plugin.yml and classes, and e.g. one with extra resources). That plugin's class
     * loader has this class's loader as parent, so classes already there load from it, while its
     * {@code getResource} reads only those entries. Returns once the plugins are enabled.
     */
    public static StandInServer start(File folder, URL... pluginClassPath) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        server.thread.setDaemon(true);
        server.thread.start();
        try {
            server.call(() -> server.boot(pluginClassPath));
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** Runs one console line on the main thread and returns when it has run. */
    public void run(String consoleLine) {
        call(() -> handle(consoleLine));
    }

    /** Every line printed so far. */
    public List<String> output() {
        return printer.lines();
    }

    /** The lines printed for that player: {@code [chat steve] ...}, {@code [title steve] ...}, ... */
    public List<String> received(String player) {
        return printer.received(player);
    }

    /** Waits until a printed line contains the text; false when the time ran out first. */
    public boolean await(String substring, long timeoutMillis) {
        return printer.await(substring, timeoutMillis);
    }

    /** Disables the plugins, ends the main thread and releases {@code Bukkit.getServer()}. */
    public void stop() {
        call(this::shutdown);
        if (Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    /** The command map, as CraftServer has it; the plugin reads it by reflection. */
    public CommandMap getCommandMap() {
        return commandMap;
    }

    /** Commands by label and as {@code <plugin>:<label>}. */
    public static final class CommandMap {
        private final Map<String, Command> known = new ConcurrentHashMap<>();

        public Command getCommand(String name) {
            return known.get(name.toLowerCase(Locale.ENGLISH));
        }

        /** The first command with a label keeps it; the prefixed form is always there. */
        void add(String label, String prefix, Command command) {
            label = label.toLowerCase(Locale.ENGLISH);
            known.putIfAbsent(label, command);
            known.put((prefix == null ? "minecraft" : prefix.toLowerCase(Locale.ENGLISH)) + ":" + label, command);
        }

        List<String> labels() {
            List<String> labels = new ArrayList<>(known.keySet());
            labels.sort(null);
            return labels;
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                long wait = next - System.nanoTime();
                FutureTask<?> job = wait > 0 ? queue.poll(wait, TimeUnit.NANOSECONDS) : null;
                if (job != null) {
                    job.run();
                    continue;
                }
                scheduler.tick();
                next += TICK_NANOS;
                // far behind (a long job): tick on from now instead of catching up
                if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime() + TICK_NANOS;
            } catch (InterruptedException e) {
                running = false;
            }
        }
        cancelQueued();
    }

    /** Runs the job on the main thread and waits for it; after stop, nothing runs. */
    private void call(Runnable job) {
        if (Thread.currentThread() == thread) {
            job.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(job, null);
        queue.add(task);
        if (!running) cancelQueued();
        try {
            task.get();
        } catch (CancellationException ignored) {
            // the server stopped first
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void cancelQueued() {
        FutureTask<?> task;
        while ((task = queue.poll()) != null) task.cancel(false);
    }

    private void boot(URL[] pluginClassPath) {
        printer.print("[server] stand-in server " + getBukkitVersion() + " on " + folder.getPath());
        standIns.enable();
        File[] jars = pluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plugins load and then enable by jar file name alone, whereas Bukkit orders them by
            // the depend, softdepend and loadbefore lists of plugin.yml, which this stub does not
            // read.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()),
                            jar.getName());
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Could not load '" + jar + "'", e);
                }
            }
        }
        if (pluginClassPath.length > 0) {
            load(new URLClassLoader(pluginClassPath, StandInServer.class.getClassLoader()),
                    Arrays.toString(pluginClassPath));
        }
        for (JavaPlugin plugin : loaded) enable(plugin);
        printer.print("[server] ready");
    }

    /** Disables the plugins, last loaded first, and the stand-ins; the main thread then ends. */
    private void shutdown() {
        if (!running) return;
        for (int i = loaded.size() - 1; i >= 0; i--) disable(loaded.get(i));
        standIns.disable();
        for (StandInPlayer player : online) {
            player.online = false;
            AuthMeApi.getInstance().forceLogout(player);
        }
        online.clear();
        running = false;
        printer.print("[server] stopped");
    }

    File pluginsFolder() {
        return new File(folder, "plugins");
    }

    StandInPluginManager plugins() {
        return pluginManager;
    }

    StandInPluginManager events() {
        return pluginManager;
    }

    // -- plugins --

    /** Reads plugin.yml from the loader's own entries, makes the plugin and registers its commands. */
    private void load(URLClassLoader loader, String source) {
        try {
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IOException("no plugin.yml in " + source);
            Map<?, ?> document;
            URLConnection connection = yml.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                document = new Yaml().load(in);
            }
            String name = string(document.get("name"));
            String main = string(document.get("main"));
            if (name == null || main == null) throw new IOException("plugin.yml of " + source + " lacks name or main");
            PluginDescriptionFile description = new PluginDescriptionFile(name, string(document.get("version")), main);
            Class<? extends JavaPlugin> type = loader.loadClass(main).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = StandInPluginLoader.create(type, this, description, new File(pluginsFolder(), name),
                    loader, printer.logger(name));
            if (document.get("commands") instanceof Map<?, ?> commands) {
                for (Map.Entry<?, ?> entry : commands.entrySet()) {
                    PluginCommand command = new PluginCommand(String.valueOf(entry.getKey()), plugin);
                    if (entry.getValue() instanceof Map<?, ?> settings) {
                        command.setPermission(string(settings.get("permission")));
                        if (settings.get("usage") != null) command.setUsage(string(settings.get("usage")));
                    }
                    // Only the command's own name is registered, and the aliases, description and
                    // permission message of plugin.yml are ignored, unlike Bukkit, which also
                    // registers each alias.
                    commandMap.add(command.getName(), name, command);
                }
            }
            if (document.get("permissions") instanceof Map<?, ?> permissions) {
                for (Map.Entry<?, ?> entry : permissions.entrySet()) {
                    Object value = entry.getValue() instanceof Map<?, ?> settings ? settings.get("default") : null;
                    String byDefault = value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
                    if (List.of("true", "not op", "notop", "!op").contains(byDefault)) {
                        playerPermissions.add(String.valueOf(entry.getKey()));
                    }
                }
            }
            pluginManager.add(plugin);
            loaded.add(plugin);
            plugin.getLogger().info("Loading " + description.getFullName());
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load plugin from " + source, e);
        }
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    /** An exception while enabling disables the plugin again. */
    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            StandInPluginLoader.setEnabled(plugin, true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disable(plugin);
        }
    }

    /** onDisable runs with isEnabled already false; then its tasks, services and listeners go. */
    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            StandInPluginLoader.setEnabled(plugin, false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), e);
        }
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        pluginManager.unregisterAll(plugin);
    }

    // -- console lines --

    private void handle(String raw) {
        String line = raw.replace("\r", "");
        boolean tab = line.endsWith("\t");
        if (tab) line = line.substring(0, line.length() - 1);
        if (line.isBlank()) return;
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> shutdown();
                case "join" -> join(words);
                case "quit" -> withPlayer(words, 2, "quit <name>", this::quit);
                case "die" -> withPlayer(words, 2, "die <name>", this::die);
                case "respawn" -> withPlayer(words, 2, "respawn <name>", this::respawn);
                case "click" -> withPlayer(words, 3, "click <name> <slot>", player -> click(player, words[2]));
                case "close" -> withPlayer(words, 2, "close <name>", this::close);
                case "vote" -> {
                    if (standIns.on("NuVotifier")) vote(words);
                    else dispatchCommand(console, line.strip());
                }
                case "login" -> {
                    if (standIns.on("AuthMe")) withPlayer(words, 2, "login <name>", this::login);
                    else dispatchCommand(console, line.strip());
                }
                default -> commandLine(line, words, tab);
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Console line '" + line.strip() + "' failed", e);
        }
    }

    /** {@code <name> /<command>} is the player's; anything else is a console command. */
    private void commandLine(String line, String[] words, boolean tab) {
        if (words.length >= 2 && words[1].startsWith("/")) {
            StandInPlayer player = player(words[0]);
            if (player != null) {
                String typed = line.stripLeading().substring(words[0].length()).stripLeading().substring(1);
                if (tab) {
                    complete(player, typed);
                } else {
                    printer.print("[server] " + player.getName() + " issued server command: /" + typed.strip());
                    dispatchCommand(player, typed.strip());
                }
                return;
            }
            if (commandMap.getCommand(words[0]) == null) {
                printer.print("[server] " + words[0] + " is not online");
                return;
            }
        }
        if (tab) complete(console, line.stripLeading());
        else dispatchCommand(console, line.strip());
    }

    private interface PlayerAction {
        void run(StandInPlayer player);
    }

    private void withPlayer(String[] words, int count, String usage, PlayerAction action) {
        if (words.length != count) {
            printer.print("[server] usage: " + usage);
            return;
        }
        StandInPlayer player = player(words[1]);
        if (player == null) printer.print("[server] " + words[1] + " is not online");
        else action.run(player);
    }

    /** {@code join <name> [locale] [bedrock]}: the offline-mode UUID of the name. */
    private void join(String[] words) {
        if (words.length < 2) {
            printer.print("[server] usage: join <name> [locale] [bedrock]");
            return;
        }
        String name = words[1];
        if (player(name) != null) {
            printer.print("[server] " + name + " is already online");
            return;
        }
        String locale = "en_us";
        boolean bedrock = false;
        for (int i = 2; i < words.length; i++) {
            if (words[i].equalsIgnoreCase("bedrock")) bedrock = true;
            else locale = words[i].toLowerCase(Locale.ROOT);
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, id, locale, bedrock);
        seen.put(id, name);
        online.add(player);
        printer.print("[server] " + name + " joined the game" + (bedrock ? " (Bedrock)" : ""));
        // Only the join event fires, whereas Bukkit fires the pre-login and login events before
        // it, so a plugin here never hears those.
        pluginManager.fire(new PlayerJoinEvent(player));
    }

    /** The open inventory closes first (with its event), then the quit event; then he is offline. */
    private void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.fire(new PlayerQuitEvent(player));
        online.remove(player);
        player.online = false;
        AuthMeApi.getInstance().forceLogout(player);
        printer.print("[server] " + player.getName() + " left the game");
    }

    private void die(StandInPlayer player) {
        if (player.dead) {
            printer.print("[server] " + player.getName() + " is dead already");
            return;
        }
        // No PlayerDeathEvent fires here, unlike Bukkit, and the death only sets the flag that
        // respawn checks.
        player.dead = true;
        printer.print("[server] " + player.getName() + " died");
    }

    private void respawn(StandInPlayer player) {
        if (!player.dead) {
            printer.print("[server] " + player.getName() + " is not dead");
            return;
        }
        player.dead = false;
        printer.print("[server] " + player.getName() + " respawned");
        pluginManager.fire(new PlayerRespawnEvent(player));
    }

    private void click(StandInPlayer player, String slot) {
        try {
            player.click(Integer.parseInt(slot));
        } catch (NumberFormatException e) {
            printer.print("[server] not a slot: " + slot);
        }
    }

    private void close(StandInPlayer player) {
        if (player.hasOpenInventory()) player.closeInventory();
        else printer.print("[server] " + player.getName() + " has no inventory open");
    }

    /** {@code vote <name> <service>}: a NuVotifier vote, the player online or not. */
    private void vote(String[] words) {
        if (words.length != 3) {
            printer.print("[server] usage: vote <name> <service>");
            return;
        }
        printer.print("[votifier] " + words[1] + " voted on " + words[2]);
        pluginManager.fire(new VotifierEvent(new Vote(words[2], words[1], "127.0.0.1",
                String.valueOf(System.currentTimeMillis()))));
    }

    private void login(StandInPlayer player) {
        AuthMeApi.getInstance().forceLogin(player);
        printer.print("[authme] " + player.getName() + " logged in");
    }

    /** Prints {@code [tab steve] a, b, c}: the command's completions, or the labels for a bare one. */
    private void complete(CommandSender player, String typed) {
        List<String> result = new ArrayList<>();
        int space = typed.indexOf(' ');
        if (space < 0) {
            for (String label : commandMap.labels()) {
                if (label.startsWith(typed.toLowerCase(Locale.ENGLISH)) && allowed(player, commandMap.getCommand(label))) {
                    result.add(label);
                }
            }
        } else {
            String label = typed.substring(0, space).toLowerCase(Locale.ENGLISH);
            String[] args = typed.substring(space + 1).split(" ", -1);
            Command command = commandMap.getCommand(label);
            List<String> completions = null;
            if (command instanceof PluginCommand plugin && allowed(player, command)) {
                TabCompleter completer = plugin.getTabCompleter() != null ? plugin.getTabCompleter()
                        : plugin.getExecutor() instanceof TabCompleter executor ? executor : null;
                try {
                    completions = completer == null ? null : completer.onTabComplete(player, command, label, args);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Exception when " + player.getName() + " attempted to tab complete " + typed, e);
                    completions = List.of();
                }
            }
            if (completions != null) {
                result.addAll(completions);
            } else if (command != null && allowed(player, command)) {
                // the server's own answer: names of online players
                String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                for (StandInPlayer other : online) {
                    if (other.getName().toLowerCase(Locale.ROOT).startsWith(last)) result.add(other.getName());
                }
            }
        }
        printer.print("[tab " + player.getName() + "] " + String.join(", ", result));
    }

    /** The console may use everything; players are not operators. */
    private boolean allowed(CommandSender sender, Command command) {
        if (sender instanceof ConsoleCommandSender) return true;
        String permission = command.getPermission();
        // Unlike Bukkit, no op status, permission attachment or child permission counts here: a
        // player holds a permission only when some plugin.yml lists that exact key with a default
        // of true or not op.
        return permission == null || permission.isEmpty() || playerPermissions.contains(permission);
    }

    StandInPlayer player(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** For the floodgate stand-in: an online player who joined with {@code bedrock}. */
    boolean isBedrock(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) return player.bedrock;
        }
        return false;
    }

    /** As Spigot's async catcher: some things happen on the main thread only. */
    void checkMainThread(String what) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous " + what + "!");
    }

    // -- Server --

    @Override
    public String getName() {
        return "Stand-in";
    }

    @Override
    public String getBukkitVersion() {
        // A fixed string, whereas Bukkit reports the version of the server that is actually
        // running.
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy here, whereas Bukkit returns an unmodifiable view that follows players
        // as they join and leave.
        return List.copyOf(online);
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, whereas Bukkit takes the player limit from the server's configuration.
        return 20;
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return new StandInPlayer.Offline(id, seen.get(id));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    /**
     * Runs a command line (no leading slash) as the sender, on the main thread. False only when
     * there is no such command (or it threw); a command that ran counts, whatever it answered.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        checkMainThread("command dispatch: " + commandLine);
        String[] parts = commandLine.split(" ");
        Command command = parts.length == 0 || parts[0].isEmpty() ? null : commandMap.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!allowed(sender, command)) {
            sender.sendMessage("You do not have permission to perform this command.");
            return true;
        }
        try {
            command.execute(sender, parts[0].toLowerCase(Locale.ENGLISH), Arrays.copyOfRange(parts, 1, parts.length));
            return true;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got "
                    + size + ")");
        }
        return new StandInPlayer.StandInInventory(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == thread;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    // -- the console and the built-in commands --

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            printer.lines("[console] ", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    /** {@code give <player> <item> [amount]}: the item into the online player's inventory. */
    private final class Give extends Command {
        Give() {
            super("give");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (args.length < 2 || args.length > 3) {
                printer.print("[give] usage: give <player> <item> [amount]");
                return false;
            }
            StandInPlayer player = player(args[0]);
            Material material = Material.matchMaterial(args[1]);
            int amount;
            try {
                amount = args.length == 3 ? Integer.parseInt(args[2]) : 1;
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (player == null) {
                printer.print("[give] no player " + args[0] + " is online");
            } else if (material == null || material == Material.AIR) {
                printer.print("[give] unknown item: " + args[1]);
            } else if (amount < 1) {
                printer.print("[give] not an amount: " + args[2]);
            } else {
                // The stack only joins the player's list, with no inventory slot or stacking,
                // whereas vanilla give puts it into the player's inventory and also accepts
                // selectors, which player() does not.
                player.give(new ItemStack(material, amount));
                printer.print("[give] " + player.getName() + " received " + amount + " x " + material.name());
                return true;
            }
            return false;
        }
    }

    /** {@code say <text>}: prints {@code [Server] text}. */
    private final class Say extends Command {
        Say() {
            super("say");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (args.length == 0) {
                printer.print("[say] usage: say <text>");
                return false;
            }
            // Printed only once for the console, whereas vanilla say also sends the text to every
            // online player, so here it never shows in received(name).
            printer.print("[Server] " + String.join(" ", args));
            return true;
        }
    }
}
