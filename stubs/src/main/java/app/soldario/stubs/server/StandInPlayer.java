// Stand-in for a Bukkit/Spigot server (part of it), not the real thing: a player typed in at the console.
package app.soldario.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A player: what he receives is printed with his name; he has at most one inventory open. */
final class StandInPlayer implements Player {
    /** Slots of the player's own inventory below an open one. */
    private static final int OWN_SLOTS = 36;

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final String locale;
    final boolean bedrock;
    volatile boolean online = true;
    volatile boolean dead;
    private View open;
    /** What {@code give} handed him. */
    private final List<ItemStack> items = new ArrayList<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            if (online) server.printer.lines("[chat " + name + "] ", Printer.render(components));
        }
    };

    StandInPlayer(StandInServer server, String name, UUID id, String locale, boolean bedrock) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.locale = locale;
        this.bedrock = bedrock;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public Location getLocation() {
        // A fixed spot with no world in this stub, unlike Bukkit, where it is the player's current
        // position in his world.
        return new Location(null, 0, 64, 0);
    }

    @Override
    public void sendMessage(String message) {
        if (online) server.printer.lines("[chat " + name + "] ", message);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (online) {
            // Only the two texts are printed, and the fade-in, stay and fade-out times are ignored
            // here, whereas a Bukkit client shows the title for those ticks.
            server.printer.print("[title " + name + "] " + Printer.strip(title) + " | " + Printer.strip(subtitle));
        }
    }

    @Override
    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (online) server.printer.print("[sound " + name + "] " + sound);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        server.checkMainThread("inventory open");
        if (!online) return null;
        if (open != null) closeOpen();
        View view = new View(inventory, this);
        open = view;
        print(inventory);
        return view;
    }

    @Override
    public void closeInventory() {
        server.checkMainThread("inventory close");
        if (open != null) closeOpen();
    }

    boolean hasOpenInventory() {
        return open != null;
    }

    /** The close event comes after the view is gone, so closing again from a listener does nothing. */
    private void closeOpen() {
        View view = open;
        open = null;
        server.printer.print("[inventory " + name + "] closed");
        server.events().fire(new InventoryCloseEvent(view));
    }

    /** A click on a raw slot of the open view; an item nobody stopped him taking is taken. */
    void click(int rawSlot) {
        View view = open;
        if (view == null) {
            server.printer.print("[server] " + name + " has no inventory open");
            return;
        }
        Inventory top = view.getTopInventory();
        if (rawSlot < 0 || rawSlot >= top.getSize() + OWN_SLOTS) {
            server.printer.print("[server] no slot " + rawSlot + " in " + name + "'s view");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.events().fire(event);
        // An uncancelled click on a filled top slot puts the item straight into the list that give
        // fills, whatever kind of click it was; in Bukkit a click picks the item onto the cursor
        // or moves it as the click type says.
        if (!event.isCancelled() && open == view && rawSlot < top.getSize() && top.getItem(rawSlot) != null) {
            ItemStack taken = top.getItem(rawSlot);
            top.setItem(rawSlot, null);
            items.add(taken);
            server.printer.print("[inventory " + name + "] took " + rawSlot + ": " + taken.getType() + " x" + taken.getAmount());
        }
    }

    void give(ItemStack stack) {
        items.add(stack);
    }

    /** The title and size, then each filled slot with its name and lore. */
    private void print(Inventory inventory) {
        String prefix = "[inventory " + name + "] ";
        String title = inventory instanceof StandInInventory own ? own.title : "";
        server.printer.print(prefix + Printer.strip(title) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null) continue;
            StringBuilder line = new StringBuilder(prefix).append("  ").append(slot).append(": ")
                    .append(stack.getType()).append(" x").append(stack.getAmount());
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                if (meta.getDisplayName() != null && !meta.getDisplayName().isEmpty()) {
                    line.append(" \"").append(Printer.strip(meta.getDisplayName())).append('"');
                }
                if (meta.getLore() != null) {
                    for (String lore : meta.getLore()) line.append(" | ").append(Printer.strip(lore));
                }
            }
            server.printer.print(line.toString());
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }

    /** An inventory made by {@code Bukkit.createInventory}. */
    static final class StandInInventory implements Inventory {
        private final InventoryHolder holder;
        private final ItemStack[] items;
        final String title;

        StandInInventory(InventoryHolder holder, int size, String title) {
            this.holder = holder;
            this.items = new ItemStack[size];
            this.title = title == null ? "" : title;
        }

        @Override
        public int getSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int index) {
            return items[index];
        }

        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }

        @Override
        public InventoryHolder getHolder() {
            return holder;
        }
    }

    /** An open inventory on top of the player's own. */
    static final class View extends InventoryView {
        private final Inventory top;
        private final HumanEntity player;

        View(Inventory top, HumanEntity player) {
            this.top = top;
            this.player = player;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }
    }

    /** A player who is not online. */
    record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }
}
