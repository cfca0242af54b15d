/*
 * Implements the platform, log, permission backend and group membership interfaces in one object,
 * so rule tests can drive a core synchronously and then inspect what it did. Players are kept
 * under their lower-cased name in join order. Dispatched commands, grants and removals all go into
 * calls in call order, and log lines go into log. The known set decides both which command names
 * check as known and which dispatches succeed; groups and members answer group lookups; timed
 * switches the backend's id and timed-group support; stuck picks the player whose removal fails.
 */
package app.soldario.minecraft.core;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A platform for rule tests: work runs at once on the calling thread, players record what they
 * receive, dispatch records commands, the backend is Vault-like unless timed. Texts are empty:
 * messages read as their keys.
 */
final class TestPlatform implements Platform, Log, PermissionBackend, GroupService.Membership {
    /**
     * Handed out unchanged by dataFolder().
     */
    final File folder;
    /**
     * Each entry is a level word (INFO, WARN, ERROR) followed by the message.
     */
    final List<String> log = new ArrayList<>();
    /**
     * One shared record of dispatches, grants and removals, so a test can check their relative
     * order.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * "crash" is known to checkCommand, yet dispatch throws for any command starting with it.
     */
    final Set<String> known = new HashSet<>(Set.of("give", "say", "crash"));
    /** false: checkCommand answers UNSURE. */
    boolean sure = true;
    final Set<String> groups = new HashSet<>(Set.of("vip", "legend", "builder"));
    /**
     * Entries are "id group", e.g. "steve vip", matching the key isMember builds; the group part
     * is compared case-sensitively.
     */
    final Set<String> members = new HashSet<>();
    /**
     * Keyed by the lower-cased name, so player("Steve") finds "steve"; insertion order fixes the
     * order readyPlayers returns.
     */
    final Map<String, Player> players = new LinkedHashMap<>();
    /**
     * When true the backend reports id "luckperms" and ends timed groups itself; when false it
     * reports "vault".
     */
    boolean timed;
    /**
     * Name of the player whose removal reports failure; while null every removal succeeds, since
     * equals(null) is false.
     */
    String stuck;

    TestPlatform(File folder) { this.folder = folder; }

    Soldario core() {
        // Each call builds a new core over this same platform, so log and calls keep growing
        // across cores.
        return new Soldario(this, Settings.from(Map.of()), new Texts(Map.of(), null, "en", true));
    }

    Player join(String name) {
        Player player = new Player(name);
        // Joining the same name again, in any case, replaces the earlier player object.
        players.put(player.id(), player);
        return player;
    }

    static final class Player implements GamePlayer {
        final String name;
        boolean dead;
        String language = "en";
        final List<String> got = new ArrayList<>();

        Player(String name) { this.name = name; }

        public String id() { return name.toLowerCase(Locale.ROOT); }
        public String name() { return name; }
        /**
         * Name-based, so the same name always gives the same UUID; "Steve" and "steve" share an id
         * but get different UUIDs.
         */
        public UUID uuid() { return UUID.nameUUIDFromBytes(name.getBytes()); }
        public boolean isOnline() { return true; }
        public boolean isDead() { return dead; }
        public String language() { return language; }
        public boolean canClick() { return true; }
        /**
         * Only the plain text is recorded; colours and click actions are lost.
         */
        public void send(Rich message) { got.add(message.plain()); }
        /**
         * Only the title is recorded; the subtitle and the two other arguments are ignored.
         */
        public void title(String title, String subtitle, String a, String b) { got.add("title " + title); }
        public void sound(Cue cue) { got.add("sound " + cue); }
    }

    public String serverName() { return "test"; }
    public String pluginVersion() { return "1.0"; }
    public File dataFolder() { return folder; }
    public Log log() { return this; }
    public void runMain(Runnable task) { task.run(); }
    /**
     * The delay is ignored and the task runs before this returns.
     */
    public void runLater(Runnable task, long delay) { task.run(); }
    public void runAsync(Runnable task) { task.run(); }
    /**
     * A copy, so callers may change the list without touching the player map.
     */
    public List<GamePlayer> readyPlayers() { return new ArrayList<>(players.values()); }
    public GamePlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public int onlineCount() { return players.size(); }
    public int maxPlayers() { return 20; }
    public PermissionBackend permissions() { return this; }

    public CommandCheck checkCommand(String command) {
        // Example: with sure true, "give" gives KNOWN and "tp" gives UNKNOWN; with sure false,
        // both give UNSURE.
        return !sure ? CommandCheck.UNSURE : known.contains(command) ? CommandCheck.KNOWN : CommandCheck.UNKNOWN;
    }

    public boolean dispatch(String command) {
        calls.add(command);
        if (command.startsWith("crash")) throw new IllegalStateException(command);
        // Only the first word is checked: "give steve diamond 64" returns true, "tp steve" returns
        // false, and "crash now" has already thrown.
        return known.contains(command.split(" ")[0]);
    }

    public void info(String message) { log.add("INFO " + message); }
    public void warning(String message) { log.add("WARN " + message); }
    public void error(String message) { log.add("ERROR " + message); }
    /**
     * The cause is dropped; only the message is logged.
     */
    public void error(String message, Throwable cause) { log.add("ERROR " + message); }

    public String name() { return "Perms"; }
    public String id() { return timed ? "luckperms" : "vault"; }
    public boolean endsTimedGroups() { return timed; }
    /**
     * Lookup is case-insensitive: "VIP" exists.
     */
    public boolean groupExists(String group) { return groups.contains(group.toLowerCase(Locale.ROOT)); }
    public String displayName(String group) { return group.toUpperCase(Locale.ROOT); }
    public Instant expiry(GamePlayer player, String group) { return null; }
    public boolean isMember(GamePlayer player, String group) { return members.contains(player.id() + " " + group); }

    public Grant grant(GamePlayer player, String group, Integer days) {
        calls.add("grant " + player.id() + " " + group + " " + days);
        // A null days gives a null expiry; days 30 gives now plus 30 days.
        return new Grant(false, days == null ? null : Instant.now().plus(Duration.ofDays(days)));
    }

    public boolean remove(UUID uuid, String player, String group) {
        calls.add("remove " + player + " " + group);
        // Reports failure only for the stuck name, but records the call either way.
        return !player.equals(stuck);
    }
}
