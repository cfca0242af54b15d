package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.Rich;
import app.soldario.minecraft.core.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Chat messages with Spigot's chat components, so spans keep their colour, bold, click and hover;
 * plain legacy text on servers without that API.
 */
final class Chat {
    private final ServerVersion version;
    /** Player.spigot() and the components of net.md-5:bungeecord-chat are there. */
    private final boolean components;

    Chat(ServerVersion version) {
        this.version = version;
        this.components = Reflect.method(Player.class, "spigot") != null
                && Reflect.hasClass("net.md_5.bungee.api.chat.BaseComponent");
    }

    /** One chat message. */
    void send(Player player, Rich message) {
        if (components) Components.send(player, message, version);
        else player.sendMessage(legacy(message));
    }

    /** The message as § text, for item names and lore. */
    String legacy(Rich message) {
        StringBuilder out = new StringBuilder();
        for (Rich.Span span : message.spans()) {
            out.append(span.color == null ? "\u00a7r" : legacyColor(version, span.color));
            if (span.bold) out.append("\u00a7l");
            out.append(span.text);
        }
        return out.toString();
    }

    /** A #RRGGBB colour as § codes: the exact colour from 1.16 on, the nearest classic one before. */
    static String legacyColor(ServerVersion version, String hex) {
        if (!version.atLeast(16)) return "\u00a7" + Texts.nearestLegacy(hex);
        StringBuilder out = new StringBuilder("\u00a7x");
        for (char c : hex.substring(1).toLowerCase(Locale.ROOT).toCharArray()) out.append('\u00a7').append(c);
        return out.toString();
    }

    /** Kept apart, so servers without bungeecord-chat never load these types. */
    private static final class Components {
        @SuppressWarnings("deprecation")
        static void send(Player player, Rich message, ServerVersion version) {
            List<net.md_5.bungee.api.chat.BaseComponent> parts = new ArrayList<>();
            for (Rich.Span span : message.spans()) {
                net.md_5.bungee.api.chat.TextComponent part = new net.md_5.bungee.api.chat.TextComponent(span.text);
                if (span.color != null) {
                    part.setColor(version.atLeast(16)
                            ? net.md_5.bungee.api.ChatColor.of(span.color)
                            : net.md_5.bungee.api.ChatColor.getByChar(Texts.nearestLegacy(span.color)));
                }
                part.setBold(span.bold);
                if (span.command != null) {
                    part.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                            net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, span.command));
                } else if (span.url != null) {
                    part.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                            net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL, span.url));
                }
                if (span.hover != null) {
                    // The array form works on every version of the library.
                    part.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                            net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                            new net.md_5.bungee.api.chat.BaseComponent[]{
                                    new net.md_5.bungee.api.chat.TextComponent(span.hover)}));
                }
                parts.add(part);
            }
            player.spigot().sendMessage(parts.toArray(new net.md_5.bungee.api.chat.BaseComponent[0]));
        }
    }
}
