/*
 * Handles the /soldario admin command. onCommand picks the subcommand and refuses key from
 * non-console senders. It then passes the work to the platform's main-thread runner, where run
 * dispatches to status, check, reload, key, group or help. Runtime exceptions from that task are
 * logged with the subcommand instead of reaching the scheduler. Tab completion covers only the
 * first word.
 */
package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.api.Handshake;
import app.soldario.minecraft.api.ServerRef;
import app.soldario.minecraft.core.Soldario;
import app.soldario.minecraft.core.ConnectionSettings;
import app.soldario.minecraft.core.GamePlayer;
import app.soldario.minecraft.core.GroupService;
import app.soldario.minecraft.core.PermissionBackend;
import app.soldario.minecraft.core.Rich;
import app.soldario.minecraft.core.Settings;
import app.soldario.minecraft.core.Texts;
import app.soldario.minecraft.storage.GroupGrant;
import app.soldario.minecraft.storage.StashEntry;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabExecutor;

/** {@code /soldario}: admin commands; {@code key} is accepted from the console only. */
final class AdminCommand implements TabExecutor {

    private final SoldarioBukkit plugin;

    AdminCommand(SoldarioBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Soldario soldario = plugin.core();
        // The core is null before enable finishes or after disable. Returning true keeps Bukkit
        // from printing the usage text.
        if (soldario == null) return true;
        // An empty argument list means status. Other subcommands are lowercased, so "/soldario
        // CHECK x" becomes "check", and anything unrecognised falls to help.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        // The console-only rule is checked here, before anything is scheduled, so the refusal goes
        // out at once and the key is never passed to the task.
        if (sub.equals("key") && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(soldario.texts().console("console.key_console_only"));
            return true;
        }
        // onCommand returns true straight away, and output reaches the sender later from the
        // scheduled task.
        plugin.platform().runMain(() -> {
            try {
                run(soldario, sender, sub, args);
            } catch (RuntimeException crash) {
                soldario.log().error(soldario.texts().console("console.crashed", "/soldario " + sub), crash);
            }
        });
        return true;
    }

    private void run(Soldario soldario, CommandSender sender, String sub, String[] args) {
        Texts t = soldario.texts();
        switch (sub) {
            case "status" -> status(soldario, sender);
            case "check" -> {
                if (args.length < 2) {
                    sender.sendMessage(t.console("console.usage", "/soldario check <player>"));
                    return;
                }
                // The name is lowercased with Locale.ROOT before lookup, so "Steve" and "steve"
                // query the same stash and grants.
                check(soldario, sender, args[1].toLowerCase(Locale.ROOT));
            }
            case "reload" -> {
                plugin.reload();
                sender.sendMessage(soldario.texts().console("console.reloaded"));
            }
            case "key" -> key(soldario, sender, args);
            case "group" -> {
                // args[0] is "group" here, so the length is at least 1. For
                // ["group","steve","vip"], rest becomes ["steve","vip"].
                String[] rest = new String[args.length - 1];
                System.arraycopy(args, 1, rest, 0, rest.length);
                // The one-element array is an out parameter. parse fills request[0] and returns an
                // error message, or null on success.
                GroupService.Request[] request = new GroupService.Request[1];
                String error = soldario.groups().parse(rest, request);
                List<Rich> summary = new ArrayList<>();
                // grant runs only after a successful parse. It appends result lines to summary and
                // returns an error or null.
                if (error == null) error = soldario.groups().grant(request[0], summary);
                if (error != null) {
                    sender.sendMessage(error);
                    return;
                }
                // Each summary line goes to the sender as plain text. It also goes as rich text to
                // the target player when that player is online, and the lookup is repeated for
                // every line.
                for (Rich line : summary) {
                    sender.sendMessage(line.plain());
                    GamePlayer online = plugin.platform().player(request[0].player);
                    if (online != null) online.send(line);
                }
            }
            default -> help(t, sender);
        }
    }

    private void status(Soldario soldario, CommandSender sender) {
        Texts t = soldario.texts();
        BukkitPlatform p = plugin.platform();
        sender.sendMessage(t.console("console.status_title", p.pluginVersion(), p.serverName()));

        Handshake h = soldario.connection().handshake();
        ConnectionSettings settings = soldario.connection().settings();
        // Store details need both a ready connection and a handshake. Otherwise only the stored
        // connection problem is shown, printed as "null" if there is none.
        if (soldario.connection().isReady() && h != null) {
            ServerRef server = soldario.connection().server();
            sender.sendMessage(t.console("console.status_store", h.storeName, h.storeId,
                    server == null ? soldario.connection().serverId() : server.name, soldario.connection().serverId()));
            sender.sendMessage(t.console("console.status_key", h.keyName,
                    settings == null ? "-" : settings.maskedKey()));
            Instant lastPoll = soldario.deliveries().lastPollAt();
            String poll = lastPoll == null ? "-"
                    : t.console("console.status_seconds_ago", Duration.between(lastPoll, Instant.now()).getSeconds());
            String pollError = soldario.deliveries().lastPollError();
            sender.sendMessage(pollError == null ? t.console("console.status_polling", poll)
                    : t.console("console.status_polling_failed", pollError));
        } else {
            sender.sendMessage(t.console("console.status_not_connected", String.valueOf(soldario.connection().problem())));
        }

        if (!soldario.storage().isAvailable()) {
            sender.sendMessage(soldario.storage().problem());
        } else {
            // Distinct buyers are counted through a set of player ids. Three stash entries from
            // two players report 3 and 2.
            Set<String> buyers = new HashSet<>();
            for (StashEntry entry : soldario.storage().data().stash) buyers.add(entry.playerId);
            sender.sendMessage(t.console("console.status_box", soldario.storage().data().stash.size(), buyers.size()));
        }

        PermissionBackend permissions = p.permissions();
        String gate = p.loginGate().name();
        sender.sendMessage(t.console("console.status_setup",
                t.console(soldario.settings().delivery == Settings.Delivery.AUTO
                        ? "console.delivery_auto" : "console.delivery_box"),
                permissions == null ? t.console("console.none") : permissions.name(),
                gate == null ? t.console("console.none") : gate));
    }

    private void check(Soldario soldario, CommandSender sender, String playerName) {
        Texts t = soldario.texts();
        List<StashEntry> entries = soldario.storage().stashOf(playerName);
        if (entries.isEmpty()) {
            sender.sendMessage(t.console("console.check_empty", playerName));
        } else {
            sender.sendMessage(t.console("console.check_header", playerName, entries.size()));
        }
        for (StashEntry entry : entries) {
            // diagnose returns null when the entry has nothing wrong; otherwise its text is
            // appended after " - ".
            String problem = soldario.claims().diagnose(entry);
            sender.sendMessage(t.console("console.check_line", soldario.claims().describe(entry),
                    entry.deliveryId, entry.orderId) + (problem == null ? "" : " - " + problem));
        }
        for (GroupGrant grant : soldario.storage().grantsOf(playerName)) {
            sender.sendMessage(t.console("console.check_group", grant.group,
                    grant.expiresAt == null ? "-" : grant.expiresAt.toString(), grant.via));
        }
    }

    private void key(Soldario soldario, CommandSender sender, String[] args) {
        Texts t = soldario.texts();
        // Exactly two or three words are accepted: "key <key>" or "key <key> <server>".
        if (args.length < 2 || args.length > 3) {
            sender.sendMessage(t.console("console.usage", "soldario key <adk_...> [server]"));
            return;
        }
        String apiKey = args[1].trim();
        String problem = ConnectionSettings.keyProblem(apiKey, t);
        if (problem != null) {
            sender.sendMessage(problem);
            return;
        }
        ConnectionSettings current = soldario.connection().settings();
        // An existing API URL is kept; the default is used only when no connection settings are
        // loaded.
        String api = current == null ? ConnectionSettings.DEFAULT_API_URL : current.apiUrl;
        String server = args.length == 3 ? args[2].trim() : null;
        try {
            // The file is written before plugin.reload, so the reload reads the new key. On an
            // IOException the method returns without reloading.
            ConnectionSettings.write(soldario.settingsFile(), api, apiKey, server);
        } catch (IOException e) {
            sender.sendMessage(t.console("console.key_not_saved",
                    soldario.settingsFile().getPath(), e.getMessage()));
            return;
        }
        sender.sendMessage(t.console("console.key_saved", soldario.settingsFile().getPath()));
        plugin.reload();
    }

    private static void help(Texts t, CommandSender sender) {
        sender.sendMessage(t.console("console.admin_help"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return StoreCommand.filter(args[0], "status", "check", "reload", "key", "group");
        return Collections.emptyList();
    }
}
