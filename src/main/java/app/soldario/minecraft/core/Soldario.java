package app.soldario.minecraft.core;

import app.soldario.minecraft.storage.GroupGrant;
import app.soldario.minecraft.storage.PurchaseStorage;
import app.soldario.minecraft.storage.StashEntry;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * The platform-independent core of the plugin.
 *
 * Each platform hands itself in as a {@link Platform}, forwards its player events and calls {@link #tick()}.
 * Blocking work goes through {@link #background}, whose callbacks come back on the main thread.
 */
public final class Soldario {

    /**
     * Resolved inside the platform's data folder, beside soldario.json.
     */
    public static final String DATA_FILE = "data.json";

    // ===== what the platform provides =================================================================

    private final Platform platform;
    /**
     * Not final: reload swaps it. Storage reads it through a supplier, so it sees the new texts
     * without being rebuilt.
     */
    private Texts texts;

    /**
     * Replaced by reload before the restart, so start() and every later tick read the new values.
     */
    private Settings settings;

    // ===== services ===================================================================================

    private final PurchaseStorage storage;
    private final StoreConnection connection;
    private final DeliveryService deliveries;
    private final ClaimService claims;
    private final GroupService groups;

    /** player id -> when to look at his stash after he joined or respawned. */
    private final Map<String, Instant> joinReminders = new HashMap<>();

    private Instant nextGroupCheckAt = Instant.EPOCH;

    /** true between start and stop. Asynchronous work that returns after stop checks this before it
     * touches anything. */
    private volatile boolean alive;

    public Soldario(Platform platform, Settings settings, Texts texts) {
        this.platform = platform;
        this.settings = settings;
        this.texts = texts;
        // The lambda reads the field on each call rather than capturing today's texts, so messages
        // follow a reload.
        this.storage = new PurchaseStorage(new File(platform.dataFolder(), DATA_FILE), () -> this.texts);
        this.connection = new StoreConnection(this);
        this.deliveries = new DeliveryService(this);
        this.claims = new ClaimService(this);
        this.groups = new GroupService(this);
    }

    // ===== lifecycle ==================================================================================

    public void start() {
        // Set before anything is started, so callbacks from work that connection.start() launches
        // are not dropped as "stopped".
        alive = true;

        // A settings problem is only logged; the start goes on with whatever settings were built.
        if (settings.problem != null) {
            log().warning(texts.console("console.settings_problem", settings.problem));
        }

        storage.load(Instant.now());
        // An unavailable storage does not abort the start. Every path that reads the stash checks
        // isAvailable() itself.
        if (!storage.isAvailable()) log().error(storage.problem());

        connection.start(settingsFile());

        // The first group expiry check waits 10 seconds after start; later ones are spaced 30
        // seconds apart by tick().
        nextGroupCheckAt = Instant.now().plusSeconds(10L);
    }

    public void stop() {
        // Cleared before the connection stops, so background results that arrive during or after
        // the stop are dropped.
        alive = false;
        connection.stop();
        // Reminders are not carried over a reload; players online at that moment get none until
        // they join or respawn again.
        joinReminders.clear();
    }

    /** Takes over new settings and texts and restarts, for the reload command. */
    public void reload(Settings newSettings, Texts newTexts) {
        // Assigned before stop() and start(), so the restart already runs on the new values.
        this.settings = newSettings;
        this.texts = newTexts;
        stop();
        start();
    }

    /** Where soldario.json lives: in the plugin's data folder. */
    public File settingsFile() {
        return new File(platform.dataFolder(), ConnectionSettings.FILE_NAME);
    }

    // ===== events and the tick ========================================================================

    /** Called regularly on the main thread; each step is guarded so one failure does not stop the others. */
    public void tick() {
        // One timestamp for all steps, so they agree on what is due in this tick.
        Instant now = Instant.now();
        guard("connection", () -> connection.tick(now));
        guard("deliveries", () -> deliveries.tick(now));

        if (!now.isBefore(nextGroupCheckAt)) {
            // Counted from this tick, not from the planned time, so ticks that came late never
            // cause back-to-back checks.
            nextGroupCheckAt = now.plusSeconds(30L);
            guard("groups", () -> groups.expireDue(now));
        }

        guard("join reminders", () -> sendJoinReminders(now));
    }

    /** Called by the platform once the joined player can be addressed. */
    public void playerReady(GamePlayer player) {
        // he might be owed goods, so ask for deliveries ahead of the next regular poll.
        deliveries.pollSoon();
        // Deliveries are polled even when storage is down; only the stash reminder is skipped.
        if (!storage.isAvailable()) return; // everything below reads the stash.

        // a few seconds later his stash is claimed or he is reminded of it.
        joinReminders.put(player.id(), Instant.now().plusSeconds(3L));
    }

    /** With automatic delivery, a respawned player gets what waits in his stash shortly after. */
    public void playerRespawned(GamePlayer player) {
        // Only automatic delivery acts on respawn; with manual claiming a respawn changes nothing.
        if (settings.delivery != Settings.Delivery.AUTO || !storage.isAvailable()) return;

        if (storage.stashOf(player.id()).isEmpty()) return;
        // put() replaces any pending reminder, so a player has at most one, and a respawn resets
        // its time.
        joinReminders.put(player.id(), Instant.now().plusSeconds(1L));
    }

    public void playerQuit(String playerId) {
        joinReminders.remove(playerId);
    }

    void cancelJoinReminder(String playerId) {
        joinReminders.remove(playerId);
    }

    private void sendJoinReminders(Instant now) {
        if (joinReminders.isEmpty()) return;

        // Due entries are taken out through the iterator and handled after the loop, so nothing
        // done while handling a player can change the map under the iterator.
        Iterator<Map.Entry<String, Instant>> it = joinReminders.entrySet().iterator();
        List<String> due = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<String, Instant> entry = it.next();
            // Due when the time is now or earlier.
            if (entry.getValue().isAfter(now)) continue;
            due.add(entry.getKey());
            it.remove();
        }

        for (String playerId : due) {
            GamePlayer player = platform.player(playerId); // gone since he joined: nothing to do.
            // Availability is checked again because the reminder was queued up to 3 seconds ago.
            if (player == null || !storage.isAvailable()) continue;

            List<StashEntry> waiting = storage.stashOf(playerId);
            if (waiting.isEmpty()) continue;

            // With automatic delivery the stash is claimed first; only what is left is reminded about.
            if (settings.delivery == Settings.Delivery.AUTO && !player.isDead()) {
                claims.claimAll(player, waiting);
                // Read again because claimAll removes what it gives; skipped or stopped purchases
                // are still there.
                waiting = storage.stashOf(playerId);
                if (waiting.isEmpty()) continue;
            }

            // With notifyOnJoin off, a stash that could not be claimed is left without a message.
            if (settings.notifyOnJoin) remind(player, waiting.size());
        }
    }

    // ===== outgoing conversation ======================================================================

    /** Tells the player that new purchases arrived, with a button to claim them. */
    void notifyArrived(GamePlayer player, List<StashEntry> arrived) {
        // only one purchase: the button claims that one, otherwise all of them.
        Rich action = arrived.size() == 1 ? claimButton(player, arrived.get(0)) : claimAllButton(player);
        player.send(arrived.size() == 1
                ? texts.say(player, settings.successColor, "purchases.new_one",
                claims.label(arrived.get(0)), action)
                : texts.say(player, settings.successColor, "purchases.new_many",
                Rich.text(String.valueOf(arrived.size()), settings.accentColor), action));

        if (settings.sounds) player.sound(GamePlayer.Cue.WAITING);
    }

    private void remind(GamePlayer player, int amount) {
        player.send(texts.say(player, settings.textColor, "purchases.reminder",
                Rich.text(String.valueOf(amount), settings.accentColor),
                claimAllButton(player), openButton(player)));

        if (settings.sounds) player.sound(GamePlayer.Cue.WAITING);
    }

    // ===== text and buttons ===========================================================================

    /**
     * The lines describing the player's stash, at most {@code max} purchases, followed by his groups.
     */
    public List<Rich> describeBox(GamePlayer player, int max) {
        List<Rich> lines = new ArrayList<>();

        List<StashEntry> purchases = storage.stashOf(player.id());
        if (purchases.isEmpty()) {
            lines.add(texts.say(player, settings.textColor, "purchases.none", storeButton(player)));
        } else {
            lines.add(texts.say(player, settings.textColor, "purchases.header",
                    Rich.text(String.valueOf(purchases.size()), settings.accentColor)));
            for (int i = 0; i < Math.min(purchases.size(), max); i++) {
                lines.add(texts.say(player, settings.textColor, "purchases.line",
                        Rich.text(String.valueOf(i + 1), settings.accentColor),
                        claims.label(purchases.get(i)),
                        claimButton(player, purchases.get(i))));
            }
            // "and n more" counts what was not printed.
            if (purchases.size() > max) {
                lines.add(texts.say(player, settings.textColor, "purchases.more",
                        Rich.text(String.valueOf(purchases.size() - max), settings.accentColor)));
            }
            // The claim-all button only appears when there is more than one purchase.
            if (purchases.size() > 1) lines.add(claimAllButton(player));
        }

        lines.addAll(describeGroups(player));
        return lines;
    }

    public List<Rich> describeGroups(GamePlayer player) {
        List<Rich> lines = new ArrayList<>();
        String language = texts.languageOf(player);
        Instant now = Instant.now();
        for (GroupGrant grant : groups.grantsOf(player)) {
            Rich group = Rich.text(groups.displayName(grant.group), settings.highlightColor);
            if (grant.expiresAt == null) {
                lines.add(texts.say(player, settings.textColor, "privileges.permanent", group));
                continue;
            }
            lines.add(texts.say(player, settings.textColor, "privileges.line", group,
                    // both the end date and the time remaining
                    Format.date(texts, language, grant.expiresAt),
                    Rich.text(Format.remaining(texts, language, Duration.between(now, grant.expiresAt)),
                            settings.accentColor)));
        }
        return lines;
    }

    public String storeCommand() {
        // "/store" unless the platform implements CommandLabel.
        return platform instanceof CommandLabel ? ((CommandLabel) platform).storeCommand() : "/store";
    }

    public Rich claimButton(GamePlayer player, StashEntry entry) {
        // The command carries the delivery id, e.g. "/store claim <deliveryId>".
        return button(player, "button.claim", "hover.claim", storeCommand() + " claim " + entry.deliveryId);
    }

    public Rich claimAllButton(GamePlayer player) {
        return button(player, "button.claim_all", "hover.claim_all", storeCommand() + " claim all");
    }

    public Rich openButton(GamePlayer player) {
        return button(player, "button.open", "hover.open", storeCommand());
    }

    /** A link to the storefront, not a command. */
    public Rich storeButton(GamePlayer player) {
        String url = storeUrl();
        // Null until the connection has a handshake; the button is then left out.
        if (url == null) return Rich.EMPTY; // no store address known yet

        // Without a clickable button the link is shown as plain text.
        if (!player.canClick()) return Rich.text(url, settings.accentColor);

        return Rich.link(texts.plain(player, "button.store"), settings.accentColor,
                url, texts.plain(player, "hover.store"));
    }

    /** A clickable command button, or the bare command for players that cannot click. */
    private Rich button(GamePlayer player, String labelKey, String hoverKey, String command) {
        // Only the text shown to players who cannot click is shortened from "/soldario:store" to
        // "/store"; the clickable command keeps the full form.
        if (!player.canClick()) return Rich.text(command.replace("/soldario:store", "/store"), settings.accentColor);
        return Rich.command(texts.plain(player, labelKey), settings.accentColor,
                command, texts.plain(player, hoverKey));
    }

    public String storeUrl() {
        return connection.handshake() == null ? null : connection.handshake().storeUrl;
    }

    // ===== asynchronous work ===========================================================================

    /** Runs the blocking work off the main thread and hands the result or the error back onto it. Once
     * the plugin has stopped, no callback is called. */
    public <T> void background(Callable<T> work, Consumer<T> onSuccess, Consumer<Exception> onError) {
        // The work runs off the main thread; any Exception it throws goes to onError and result is
        // null, so onSuccess is not called on failure.
        platform.runAsync(() -> {
            T result;
            Exception failed = null;
            try {
                result = work.call();
            } catch (Exception e) {
                result = null;
                failed = e;
            }
            // Checked once after the work, to skip queueing onto the main thread, and again there,
            // because stop() can happen in between.
            if (!alive) return;

            // Copies that are effectively final, as the lambda requires.
            final Exception error = failed;
            final T outcome = result;

            platform.runMain(() -> {
                // the plugin may have stopped while the callback waited.
                if (!alive) return;
                try {
                    if (error == null) onSuccess.accept(outcome);
                    else onError.accept(error);
                } catch (RuntimeException e) {
                    // A failing callback is logged here so it cannot take down the main-thread
                    // task that ran it.
                    log().error(texts.console("console.crashed", "callback"), e);
                }
            });
        });
    }

    // ===== small helpers ==============================================================================

    private void guard(String what, Runnable step) {
        // Only RuntimeException is caught; an Error still ends the whole tick.
        try {
            step.run();
        } catch (RuntimeException e) {
            log().error(texts.console("console.crashed", what), e);
        }
    }

    // ===== plumbing ===================================================================================

    public boolean isAlive() {
        return alive;
    }

    public Platform platform() {
        return platform;
    }

    public Settings settings() {
        return settings;
    }

    public Texts texts() {
        return texts;
    }

    public Log log() {
        return platform.log();
    }

    public PurchaseStorage storage() {
        return storage;
    }

    public StoreConnection connection() {
        return connection;
    }

    public DeliveryService deliveries() {
        return deliveries;
    }

    public ClaimService claims() {
        return claims;
    }

    public GroupService groups() {
        return groups;
    }

    /** Optionally implemented by a platform to name its store command. */
    public interface CommandLabel {
        String storeCommand();
    }
}
