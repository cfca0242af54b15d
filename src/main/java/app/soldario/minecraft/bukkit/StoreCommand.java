/*
 * Handles /store for players: with no arguments it opens the store menu, otherwise it hands the
 * work to the platform's runMain and dispatches on the subcommand to sign-in, claiming, buying, or
 * help. Claims read the player's stash from storage and pass entries to the claim service.
 * Sign-in, product lists and orders call the API through core.background, whose success and
 * failure callbacks send the player messages. Purchase-limit errors get their own messages, and a
 * pending order triggers a second lookup for its payment link. Tab completion offers the
 * subcommand names, and "all" after claim.
 */
package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.api.ApiException;
import app.soldario.minecraft.api.Json;
import app.soldario.minecraft.api.PurchaseLimit;
import app.soldario.minecraft.core.Soldario;
import app.soldario.minecraft.core.Format;
import app.soldario.minecraft.core.GamePlayer;
import app.soldario.minecraft.core.Rich;
import app.soldario.minecraft.core.Settings;
import app.soldario.minecraft.core.Texts;
import app.soldario.minecraft.storage.StashEntry;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /store and its tab completion, for Bukkit.
 */
final class StoreCommand implements TabExecutor {
    private final SoldarioBukkit plugin;
    /**
     * Cap on rows sent by menu, counted across products and variants together, so with 18 the
     * nineteenth row is never sent.
     */
    private static final int MENU_LINES = 18;

    StoreCommand(SoldarioBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] argv) {
        Soldario core = plugin.core();
        // Without a core nothing is replied; returning true still marks the command as handled, so
        // Bukkit prints no usage text.
        if (core == null) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage(core.texts().console("console.players_only"));
            return true;
        }
        Player player = (Player) sender;
        // The subcommand is lower-cased with Locale.ROOT, so "CLAIM" matches on any server locale;
        // only the second word is kept as the argument, and further words are dropped.
        String sub = argv.length == 0 ? "" : argv[0].toLowerCase(Locale.ROOT);
        String arg = argv.length > 1 ? argv[1] : null;

        // No subcommand opens the menu; everything else runs on the main thread.
        if (sub.isEmpty()) {
            // The menu opens on the thread the command arrived on, without going through runMain.
            new StoreMenu(plugin, player).open();
            return true;
        }
        plugin.platform().runMain(() -> run(core, player, sub, arg));
        return true;
    }

    private void run(Soldario core, Player player, String sub, String arg) {
        GamePlayer gp = plugin.platform().wrap(player);
        Settings s = core.settings();

        if (sub.equals("login")) { login(core, player, gp, arg); return; }

        // Anything other than login, buy, shop, claim or get, including "help" itself, ends up at
        // the help text.
        if (!sub.equals("buy") && !sub.equals("shop")) {
            if (!sub.equals("claim") && !sub.equals("get")) { help(core, gp); return; }

            if (!core.storage().isAvailable()) {
                gp.send(core.texts().say(gp, s.errorColor, "error.storage"));
                return;
            }
            List<StashEntry> purchases = core.storage().stashOf(gp.id());
            if (purchases.isEmpty()) {
                // The same box description answers an empty stash here and several purchases with
                // no argument below.
                for (Rich line : core.describeBox(gp, 8)) gp.send(line);
                return;
            }
            if (arg == null) {
                // With no argument a lone purchase is claimed directly; with several the player is
                // shown the list to choose from.
                if (purchases.size() == 1) core.claims().claim(gp, purchases.get(0));
                else for (Rich line : core.describeBox(gp, 8)) gp.send(line);
                return;
            }
            if (arg.equalsIgnoreCase("all")) { core.claims().claimAll(gp, purchases); return; }
            for (StashEntry e : purchases) {
                // Delivery ids are compared exactly, case included, and before any number parsing,
                // so an id that looks numeric wins over an index.
                if (e.deliveryId.equals(arg)) { core.claims().claim(gp, e); return; }
            }
            // An unmatched id with this prefix is reported as already claimed, not as a bad
            // number.
            if (arg.startsWith("dlv_")) {
                gp.send(core.texts().say(gp, s.textColor, "claim.already"));
                return;
            }
            // Numbers are 1-based in stash order: "2" claims purchases.get(1). Non-numbers and
            // out-of-range values get the no_number message.
            int n;
            try {
                n = Integer.parseInt(arg);
            } catch (NumberFormatException e) {
                n = -1;
            }
            // With three purchases, "3" claims purchases.get(2), while "0", "4" and the -1 from a
            // parse failure all reach no_number.
            if (n >= 1 && n <= purchases.size()) { core.claims().claim(gp, purchases.get(n - 1)); return; }
            gp.send(core.texts().say(gp, s.errorColor, "claim.no_number",
                    Rich.text(arg, s.accentColor), core.openButton(gp)));
            return;
        }

        shop(core, player, gp, arg);
    }

    private void login(Soldario core, Player player, GamePlayer gp, String code) {
        Settings s = core.settings();
        if (code == null || code.trim().isEmpty()) {
            gp.send(core.texts().say(gp, s.textColor, "login.usage",
                    Rich.text("/store login <code>", s.accentColor)));
            return;
        }
        // Both the login gate and a ready connection are required before any request is sent, the
        // same checks shop makes.
        if (!plugin.platform().loginGate().isLoggedIn(player)) {
            gp.send(core.texts().say(gp, s.errorColor, "login.not_ready"));
            return;
        }
        if (!core.connection().isReady()) {
            gp.send(core.texts().say(gp, s.errorColor, "login.failed"));
            return;
        }

        String playerName = player.getName();
        // The name and trimmed code are read here, on the calling thread, because the lambdas
        // below run later.
        String typed = code.trim();
        // The sign-in request runs off the main thread.
        gp.send(core.texts().say(gp, s.textColor, "login.checking"));
        // core.background takes the work, a success callback and a failure callback; an empty
        // account name is shown as a fixed fallback name.
        core.background(
                () -> core.connection().api().signIn(playerName, typed),
                account -> gp.send(core.texts().say(gp, s.textColor, "login.done",
                        Rich.text(account.isEmpty() ? "soldaRio" : account, s.accentColor))),
                e -> {
                    // A 404 means the code is unknown: the player is told so and nothing is
                    // logged; any other failure is also logged as a warning with the player's
                    // name.
                    boolean unknown = e instanceof ApiException && ((ApiException) e).status() == 404;
                    gp.send(core.texts().say(gp, s.errorColor, unknown ? "login.unknown" : "login.failed"));
                    if (!unknown) core.log().warning("Sign-in code for " + playerName + " failed: " + e.getMessage());
                });
    }

    private void shop(Soldario core, Player player, GamePlayer gp, String arg) {
        Settings s = core.settings();
        if (!plugin.platform().loginGate().isLoggedIn(player)) {
            gp.send(core.texts().say(gp, s.errorColor, "login.not_ready"));
            return;
        }
        if (!core.connection().isReady()) {
            gp.send(core.texts().say(gp, s.errorColor, "login.failed"));
            return;
        }
        // The server id is read once, so the product list or order uses the value from this
        // moment.
        final String srv = core.connection().serverId();

        if (arg == null || arg.trim().isEmpty()) {
            core.background(() -> core.connection().api().products(srv), products -> menu(core, gp, products),
                    e -> gp.send(core.texts().say(gp, s.errorColor, "shop.failed")));
            return;
        }
        // Splits at the first colon only: "sword:gold" gives product "sword" and variant "gold",
        // "sword:" and "sword" give no variant, and "a:b:c" gives variant "b:c".
        String[] parts = arg.trim().split(":", 2);
        final String productId = parts[0];
        final String variantId = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
        final String playerName = player.getName();
        gp.send(core.texts().say(gp, s.textColor, "shop.ordering"));
        core.background(() -> core.connection().api().buy(playerName, srv, productId, variantId),
                order -> {
                    // A paid order asks deliveries to poll soon and names the title, or the
                    // product id when there is none; an order that can't be paid gets no_payment;
                    // otherwise the player gets a payment button.
                    if (order.isPaid()) {
                        core.deliveries().pollSoon();
                        gp.send(core.texts().say(gp, s.textColor, "shop.taken",
                                Rich.text(order.title == null ? productId : order.title, s.accentColor)));
                    } else if (!order.canBePaid()) {
                        gp.send(core.texts().say(gp, s.errorColor, "shop.no_payment"));
                    } else {
                        gp.send(core.texts().say(gp, s.textColor, "shop.pay", payButton(core, gp, order.paymentUrl)));
                    }
                },
                e -> {
                    ApiException err = e instanceof ApiException ? (ApiException) e : null;
                    // The error is passed even when it is null; a non-null limit takes over,
                    // otherwise the payments_disabled code picks no_payment over the generic
                    // failure.
                    PurchaseLimit lim = PurchaseLimit.of(err, productId);
                    if (lim != null) { limited(core, gp, playerName, lim); return; }
                    boolean off = err != null && "payments_disabled".equals(err.code());
                    gp.send(core.texts().say(gp, s.errorColor, off ? "shop.no_payment" : "shop.failed"));
                });
    }

    private static Rich payButton(Soldario core, GamePlayer gp, String paymentUrl) {
        return Rich.link(core.texts().plain(gp, "shop.pay_button"), core.settings().accentColor,
                paymentUrl, paymentUrl);
    }

    private static void limited(Soldario core, GamePlayer gp, String playerName, PurchaseLimit lim) {
        Settings s = core.settings();
        // "once" has its own message, every reason other than "pending" is treated as a cooldown,
        // and "pending" falls through to the order lookup.
        if ("once".equals(lim.reason)) {
            gp.send(core.texts().say(gp, s.textColor, "shop.limit_once"));
            return;
        }
        if (!"pending".equals(lim.reason)) {
            // A missing availableAt counts as no wait; an instant already past yields a negative
            // duration, which is passed to Format.wait as is.
            Duration left = lim.availableAt == null ? Duration.ZERO
                    : Duration.between(Instant.now(), lim.availableAt);
            String t = Format.wait(core.texts(), core.texts().languageOf(gp), left);
            // One trailing period is dropped because the wait text is embedded inside a sentence.
            if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
            gp.send(core.texts().say(gp, s.textColor, "shop.limit_cooldown", Rich.text(t, s.accentColor)));
            return;
        }
        // An order for this product is still waiting: look it up and offer its payment link.
        Rich fallback = core.texts().say(gp, s.textColor, "shop.limit_pending");
        // Without a product id there is nothing to look up, so only the plain pending message is
        // sent.
        if (lim.productId == null) { gp.send(fallback); return; }
        // No waiting order, or a failed lookup, sends the plain message; a found order adds a
        // space and its payment button.
        core.background(() -> core.connection().api().waitingOrder(playerName, lim.productId),
                order -> gp.send(order == null ? fallback
                        : fallback.append(Rich.text(" ", s.textColor)).append(payButton(core, gp, order.paymentUrl))),
                e -> gp.send(fallback));
    }

    private static void menu(Soldario core, GamePlayer gp, List<Object> products) {
        Settings s = core.settings();
        if (products.isEmpty()) { gp.send(core.texts().say(gp, s.textColor, "shop.empty")); return; }
        gp.send(core.texts().say(gp, s.textColor, "shop.header"));

        Texts t = core.texts();
        String language = t.languageOf(gp);
        String buy = t.plain(gp, "shop.buy");
        String get = t.plain(gp, "shop.take");
        int count = 0;
        for (Object o : products) {
            // Entries that are not maps or lack an id or name are skipped and do not count toward
            // MENU_LINES.
            if (!(o instanceof Map<?, ?>)) continue;
            Map<?, ?> product = (Map<?, ?>) o;
            String id = Json.string(product, "id");
            String name = Json.string(product, "name");
            if (id == null || name == null) continue;
            // A null limit adds no note; otherwise the note follows the price after a comma.
            String limit = Format.limit(t, language, Json.integer(product, "cooldownHours", 0),
                    Json.bool(product, "oncePerPlayer", false));
            String note = limit == null ? "" : ", " + limit;

            // One row per variant, else one for the product itself.
            List<Object> variants = Json.array(product, "variants");
            if (variants.isEmpty()) {
                int price = Json.integer(product, "price", 0);
                // A price of zero shows the take label instead of buy; the button target is the
                // bare product id.
                gp.send(line(s, name + " - " + Format.price(t, language, price) + note,
                        price == 0 ? get : buy, id));
                // Returning here ends the whole listing, even partway through a product's
                // variants.
                if (++count >= MENU_LINES) return;
                continue;
            }
            for (Object ov : variants) {
                if (!(ov instanceof Map<?, ?>)) continue;
                Map<?, ?> v = (Map<?, ?>) ov;
                String vid = Json.string(v, "id");
                String vlabel = Json.string(v, "label");
                int price = Json.integer(v, "price", 0);
                // Variants without an id are skipped, but only after their label and price are
                // read; a missing label drops the parentheses.
                if (vid == null) continue;
                gp.send(line(s, name + (vlabel == null ? "" : " (" + vlabel + ")")
                        + " - " + Format.price(t, language, price) + note, price == 0 ? get : buy, id + ":" + vid));
                if (++count >= MENU_LINES) return;
            }
        }
    }

    private static Rich line(Settings s, String text, String button, String target) {
        // Each row is the text, a space, then a button that runs /store buy with the target.
        return Rich.text(text + " ", s.textColor)
                .append(Rich.command(button, s.accentColor, "/store buy " + target, "/store buy " + target));
    }

    private static void help(Soldario core, GamePlayer gp) {
        Settings s = core.settings();
        gp.send(core.texts().say(gp, s.textColor, "help.header"));
        gp.send(core.texts().say(gp, s.textColor, "help.store", Rich.text("/store", s.accentColor)));
        gp.send(core.texts().say(gp, s.textColor, "help.claim", Rich.text("/store claim all", s.accentColor)));
        gp.send(core.texts().say(gp, s.textColor, "help.buy", Rich.text("/store buy", s.accentColor)));
        gp.send(core.texts().say(gp, s.textColor, "help.login", Rich.text("/store login <code>", s.accentColor)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] argv) {
        // The first word completes from the subcommand list; after claim the second word can only
        // complete to "all".
        if (argv.length == 1) return filter(argv[0], "claim", "buy", "login", "help");
        if (argv.length == 2 && argv[0].equalsIgnoreCase("claim")) return filter(argv[1], "all");
        return Collections.emptyList();
    }

    static List<String> filter(String prefix, String... options) {
        List<String> out = new ArrayList<>();
        // Only the prefix is lower-cased, since the options already are, so "CL" completes "claim"
        // and an empty prefix returns every option.
        for (String option : options) if (option.startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(option);
        return out;
    }
}
