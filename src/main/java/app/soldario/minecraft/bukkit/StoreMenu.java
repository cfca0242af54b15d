package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.Soldario;
import app.soldario.minecraft.core.Format;
import app.soldario.minecraft.core.GamePlayer;
import app.soldario.minecraft.core.Rich;
import app.soldario.minecraft.core.Settings;
import app.soldario.minecraft.core.Texts;
import app.soldario.minecraft.storage.StashEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The purchase inventory: the player's unclaimed purchases, and below them a row with the
 * page arrows, the privileges, the claim of all items and the way to the store.
 */
final class StoreMenu implements InventoryHolder
{
    /**
     * Four rows of purchases per page; with the control row below them, the inventory never
     * exceeds five rows (45 slots).
     */
    private static final int PAGE_SIZE = 4 * 9;

    /**
     * At most this many reward lines go into a lore; the remainder is summed up in a single line.
     */
    private static final int REWARDS_SHOWN = 6;

    /**
     * The control keys share the slot map with delivery identifiers; in click, any key that is not
     * one of these is taken as a delivery identifier.
     */
    private static final String CLAIM_ALL = "#claim-all";

    private static final String PRIVILEGES = "#privileges";

    private static final String STORE = "#store";

    private static final String PREVIOUS = "#previous";

    private static final String NEXT = "#next";

    private final SoldarioBukkit plugin;

    private final Player player;

    /**
     * The identifiers of the items, by the inventory slot in which they are shown.
     */
    private final Map<Integer, String> slots = new HashMap<>();

    /**
     * Null until the first draw.
     */
    private Inventory inventory;

    /**
     * Zero-based; it may go out of range after a claim and is clamped in draw.
     */
    private int page;

    /**
     * Set by a click and cleared when its task runs; clicks arriving in between are dropped.
     */
    private boolean busy;

    /**
     * The data the inventory was last drawn from; its store link is sent on click.
     */
    private View currentView;

    StoreMenu(final SoldarioBukkit plugin, final Player player)
    {
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public Inventory getInventory()
    {
        return this.inventory;
    }

    /**
     * Reads the stash and opens the inventory. When the stash is empty, no inventory is
     * opened and the reasons are sent to the chat instead.
     */
    void open()
    {
        refresh(true);
    }

    private void refresh(final boolean whenEmpty)
    {
        final var scheduler = this.plugin.platform().scheduler();

        this.plugin.platform().runMain(() ->
        {
            /*
             * The data is read on the main platform thread; the inventory is drawn on the
             * player's scheduler.
             */
            final var soldario = this.plugin.core();

            // Without a core, nothing is drawn and nothing is sent to the chat.
            if (soldario == null)
            {
                return;
            }

            final var view = new View(soldario,
                    this.plugin.platform().wrap(this.player),
                    whenEmpty);

            // The player may have left between reading and drawing.
            scheduler.runFor(this.player, () ->
            {
                if (this.player.isOnline())
                {
                    draw(view, whenEmpty);
                }
            });
        });
    }

    /**
     * Everything read for one drawing of the inventory: the purchases, their state and the
     * texts.
     */
    private static final class View
    {
        final Texts texts;

        final Settings settings;

        final String lang;

        final boolean available;

        final List<StashEntry> entries;

        /**
         * The identifiers of the entries for which the claims report a problem.
         */
        final Set<String> stuck = new HashSet<>();

        final List<Rich> privileges;

        /**
         * Whether a store address is configured.
         */
        final boolean store;

        final List<Rich> emptyLines;

        final Rich storeLink;

        View(final Soldario soldario, final GamePlayer player, final boolean whenEmpty)
        {
            this.texts = soldario.texts();
            this.settings = soldario.settings();
            this.lang = this.texts.languageOf(player);

            this.available = soldario.storage().isAvailable();
            // When storage is unavailable the list stays empty; draw reports the storage error
            // before it checks for emptiness.
            this.entries = this.available ?
                           soldario.storage().stashOf(player.id()) :
                           new ArrayList<>();

            for (final var entry : this.entries)
            {
                /*
                 * Checked up front, so the lore can warn before a claim fails.
                 */
                if (soldario.claims().diagnose(entry) != null)
                {
                    // Keyed by delivery identifier, the same key purchaseItem looks up.
                    this.stuck.add(entry.deliveryId);
                }
            }

            this.privileges = soldario.describeGroups(player);
            this.store = soldario.storeUrl() != null;

            /*
             * Only needed when the stash is empty and the player opened the menu.
             */
            this.emptyLines = this.entries.isEmpty() && whenEmpty && this.available ?
                              soldario.describeBox(player, 8) :
                              new ArrayList<>();
            // Kept so a click on the store item can send the link without reading the data again.
            this.storeLink = this.texts.say(player, this.settings.textColor,
                    "store.link", soldario.storeButton(player));
        }
    }

    /**
     * Draws the inventory from the read data, or closes it and reports to the chat when
     * there is nothing to show.
     *
     * @param whenEmpty Whether the reasons for an empty stash are sent to the chat.
     */
    private void draw(final View view, final boolean whenEmpty)
    {
        final var player = this.plugin.platform().wrap(this.player);

        if (!view.available)
        {
            // Only the inventory this menu still owns is closed, never one opened by something
            // else.
            if (isOpenFor(this.player))
            {
                this.player.closeInventory();
            }

            player.send(view.texts.say(player, view.settings.errorColor, "error.storage"));

            return;
        }

        if (view.entries.isEmpty())
        {
            if (isOpenFor(this.player))
            {
                this.player.closeInventory();
            }

            if (whenEmpty)
            {
                for (final var line : view.emptyLines)
                {
                    player.send(line);
                }
            }

            return;
        }

        // Ceiling division: 36 entries give 1 page and 37 give 2. The stash is not empty here, so
        // there is at least one page.
        final int pages = (view.entries.size() + PAGE_SIZE - 1) / PAGE_SIZE;

        // Keeps the page in range after claims shrink the stash; for example, page 1 with 30
        // entries left becomes page 0.
        this.page = Math.max(0, Math.min(this.page, pages - 1));

        final var onPage = view.entries.subList(this.page * PAGE_SIZE,
                Math.min(view.entries.size(), (this.page + 1) * PAGE_SIZE));

        // Rows of purchases, rounded up: 10 entries give 2 rows, so size is 27 with the control
        // row. Size is always a multiple of 9, from 18 to 45.
        final int rows = (onPage.size() + 8) / 9;
        final int size = (rows + 1) * 9;

        final var texts = view.texts;
        final var settings = view.settings;
        final var lang = view.lang;
        final var chat = this.plugin.platform().chat();

        // Clipped to 32 characters, since older server versions reject longer inventory titles.
        final var inventory = Bukkit.createInventory(this,
                size,
                Format.clip(texts.plain(lang, "menu.title"), 32));

        // Cleared so that keys from a previous page cannot answer clicks on slots that are now
        // empty.
        this.slots.clear();
        this.currentView = view;

        for (int row = 0; row < rows; row++)
        {
            /*
             * A row that is not full is centred.
             */
            final int inRow = row * 9;
            final int count = Math.min(9, onPage.size() - inRow);
            // For example, 4 items give first = 2, so they occupy slots 2 to 5 of the row.
            final int first = (9 - count) / 2;

            for (int i = 0; i < count; i++)
            {
                final var entry = onPage.get(inRow + i);
                final int slot = row * 9 + first + i;

                inventory.setItem(slot, purchaseItem(view, chat, entry));

                this.slots.put(slot, entry.deliveryId);
            }
        }

        /*
         * The bottom row: the page arrows, the privileges, the claim of all items and the
         * store.
         */
        final int controls = rows * 9;

        // The arrows sit at the ends of the control row (slots 0 and 8) and the other items in the
        // middle (3 to 5).
        if (this.page > 0)
        {
            put(inventory, controls,
                    PREVIOUS,
                    item(chat, new String[]{
                            "ARROW"
                    }, 1, Rich.text(texts.plain(lang, "menu.previous"), settings.accentColor), null));
        }

        // A copy, so adding the placeholder leaves the view's list untouched.
        final var privileges = new ArrayList<Rich>(view.privileges);

        if (privileges.isEmpty())
        {
            privileges.add(texts.rich(lang, settings.textColor, "menu.privileges_none"));
        }

        put(inventory, controls + 3,
                PRIVILEGES,
                item(chat, new String[]{
                        "CLOCK", "WATCH"
                },
                        1,
                        Rich.text(texts.plain(lang, "menu.privileges"), settings.highlightColor),
                        privileges));
        put(inventory, controls + 4,
                CLAIM_ALL,
                item(chat, new String[]{
                        "HOPPER", "CHEST"
                },
                        1,
                        Rich.bold(texts.plain(lang, "menu.claim_all"), settings.successColor),
                        List.of(texts.rich(lang, settings.textColor, "menu.claim_all_lore",
                                Rich.text(String.valueOf(view.entries.size()),
                                        settings.accentColor)))));

        if (view.store)
        {
            put(inventory, controls + 5,
                    STORE,
                    item(chat, new String[]{
                            "EMERALD"
                    }, 1,
                            Rich.text(texts.plain(lang, "menu.store"), settings.accentColor),
                            List.of(texts.rich(lang, settings.textColor, "menu.store_lore"))));
        }

        if (this.page < pages - 1)
        {
            put(inventory, controls + 8,
                    NEXT,
                    item(chat, new String[]{
                            "ARROW"
                    }, 1, Rich.text(texts.plain(lang, "menu.next"), settings.accentColor), null));
        }

        this.inventory = inventory;

        this.player.openInventory(inventory);
        this.plugin.menuOpened(this.player.getUniqueId(), this);
    }

    /**
     * Handles a click on a slot. The action is looked up by the slot's identifier.
     */
    void click(final int slot)
    {
        final var key = this.slots.get(slot);

        /*
         * The privileges item only shows information.
         */
        if (key == null || PRIVILEGES.equals(key) || this.busy)
        {
            return;
        }

        this.busy = true;

        /*
         * Handled on the next tick, one click at a time.
         */
        this.plugin.platform().scheduler().nextTickFor(this.player, () ->
        {
            // Cleared first, so that the refresh started below is not blocked by this click.
            this.busy = false;

            // Nothing is done if the menu was closed or replaced by another before the tick.
            if (!this.player.isOnline() || !isOpenFor(this.player))
            {
                return;
            }

            switch (key)
            {
                case PREVIOUS:
                    // Not bounds-checked here; draw clamps the page.
                    this.page--;
                    refresh(false);

                    break;

                case NEXT:
                    this.page++;
                    refresh(false);

                    break;

                case STORE:
                    // Closed first, so the link lands in the chat and not behind the inventory.
                    this.player.closeInventory();

                    if (this.currentView != null)
                    {
                        this.plugin.platform().wrap(this.player).send(this.currentView.storeLink);
                    }

                    break;

                default:
                    // Covers claim-all and the delivery identifiers of purchases. Storage and
                    // claims are used on the main platform thread.
                    this.plugin.platform().runMain(() ->
                    {
                        final var soldario = this.plugin.core();

                        if (soldario == null)
                        {
                            return;
                        }

                        /*
                         * One wrapped player for the whole claim.
                         */
                        final var player = this.plugin.platform().wrap(this.player);

                        if (CLAIM_ALL.equals(key))
                        {
                            // The stash is read again rather than taken from the drawn view, so
                            // the claim sees its current contents.
                            soldario.claims().claimAll(player,
                                    soldario.storage().stashOf(player.id()));
                        } else
                        {
                            /*
                             * Read again: the entry may have been claimed elsewhere in the
                             * meantime.
                             */
                            final var entry = soldario.storage().find(key);

                            // The entry must still exist and belong to this player; otherwise the
                            // click does nothing.
                            if (entry != null && entry.playerId.equals(player.id()))
                            {
                                soldario.claims().claim(player, entry);
                            }
                        }

                        /*
                         * The inventory is read anew after the claim.
                         */
                        this.plugin.platform().scheduler().runFor(this.player, () ->
                        {
                            if (this.player.isOnline() && isOpenFor(this.player))
                            {
                                refresh(false);
                            }
                        });
                    });
            }
        });
    }

    private boolean isOpenFor(final Player player)
    {
        final var menu = this.plugin.menuOf(player.getUniqueId());

        // Identity comparison: another menu for the same player does not count.
        return menu == this;
    }

    private void put(final Inventory inventory,
                     final int slot,
                     final String key,
                     final ItemStack stack)
    {
        if (stack == null)
        {
            return;
        }

        inventory.setItem(slot, stack);
        this.slots.put(slot, key);
    }

    /**
     * The icon of a purchase, with its variant, quantity, rewards, date and state in the
     * lore.
     */
    private static ItemStack purchaseItem(final View view,
                                          final Chat chat,
                                          final StashEntry entry)
    {
        final var texts = view.texts;
        final var settings = view.settings;
        final var lang = view.lang;

        final var lore = new ArrayList<Rich>();

        if (entry.variantLabel != null && !entry.variantLabel.isEmpty())
        {
            lore.add(texts.rich(lang, settings.textColor, "menu.variant",
                    Rich.text(entry.variantLabel, settings.accentColor)));
        }

        // A quantity of one is not shown.
        if (entry.quantity > 1)
        {
            lore.add(texts.rich(lang, settings.textColor, "menu.quantity",
                    Rich.text(String.valueOf(entry.quantity), settings.accentColor)));
        }

        if (!entry.rewards.isEmpty())
        {
            lore.add(texts.rich(lang, settings.textColor, "menu.rewards"));

            for (int i = 0; i < Math.min(REWARDS_SHOWN, entry.rewards.size()); i++)
            {
                final var reward = entry.rewards.get(i);

                lore.add(Rich.text(" " + reward.label, settings.highlightColor)
                             .append(Rich.text(" x" + reward.quantity, settings.textColor)));
            }

            if (entry.rewards.size() > REWARDS_SHOWN)
            {
                // For example, 9 rewards give 6 lines plus this line with a count of 3.
                lore.add(texts.rich(lang, settings.textColor, "menu.rewards_more",
                        entry.rewards.size() - REWARDS_SHOWN));
            }
        }

        lore.add(texts.rich(lang, settings.textColor, "menu.received",
                Format.date(texts, lang, entry.receivedAt)));

        /*
         * Warns in the lore when the purchase cannot be claimed as configured.
         */
        if (view.stuck.contains(entry.deliveryId))
        {
            lore.add(texts.rich(lang, settings.errorColor, "menu.not_configured"));
        } else
        {
            lore.add(texts.rich(lang, settings.successColor, "menu.claim"));
        }

        // The stack size is capped at 64; item raises anything below 1 to 1.
        return item(chat, icon(entry.category),
                Math.min(64, entry.quantity),
                Rich.bold(entry.productName, settings.highlightColor),
                lore);
    }

    /**
     * The materials that denote the category, with fallbacks for versions that do not know
     * the first.
     */
    private static String[] icon(final String category)
    {
        if ("ranks".equals(category))
        {
            return new String[]{
                    "NAME_TAG", "PAPER"
            };
        }

        if ("kits".equals(category))
        {
            return new String[]{
                    "CHEST"
            };
        }

        if ("currency".equals(category))
        {
            return new String[]{
                    "GOLD_INGOT"
            };
        }

        if ("roulette".equals(category))
        {
            return new String[]{
                    "ENDER_CHEST", "CHEST"
            };
        }

        return new String[]{
                "PAPER"
        };
    }

    /**
     * An item of the first material the server knows, with the given name and lore.
     */
    private static ItemStack item(final Chat chat,
                                  final String[] materials,
                                  final int quantity,
                                  final Rich label,
                                  final List<Rich> lore)
    {
        Material material = null;

        for (final var name : materials)
        {
            // Null for names this server version does not know, so the next fallback is tried.
            material = Material.matchMaterial(name);

            if (material != null)
            {
                break;
            }
        }

        if (material == null)
        {
            // Used when none of the names is known.
            material = Material.PAPER;
        }

        final var stack = new ItemStack(material, Math.max(1, quantity));
        final var meta = stack.getItemMeta();

        if (meta != null)
        {
            meta.setDisplayName(chat.legacy(label));

            if (lore != null && !lore.isEmpty())
            {
                final var lines = new ArrayList<String>();

                for (final var line : lore)
                {
                    lines.add(chat.legacy(line));
                }

                meta.setLore(lines);
            }

            hideDetails(meta);

            stack.setItemMeta(meta);
        }

        return stack;
    }

    /**
     * Hides the technical details of the item, such as its attributes.
     */
    private static void hideDetails(final ItemMeta meta)
    {
        try
        {
            // Every flag this server knows; older versions may lack the method or some constants,
            // and those errors are caught below.
            meta.addItemFlags(ItemFlag.values());
        } catch (final RuntimeException | LinkageError ignored)
        {
            /*
             * Not supported on every server version.
             */
        }
    }
}
