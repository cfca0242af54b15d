package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.GamePlayer;
import app.soldario.minecraft.core.Rich;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;

/** A Bukkit player as the core sees him; the store knows him by his name in lower case. */
final class BukkitPlayer implements GamePlayer {

    /** Player.getLocale() exists from 1.12 on. */
    private static final Method LOCALE = Reflect.method(Player.class, "getLocale");

    private final BukkitPlatform platform;
    private final Player player;

    BukkitPlayer(BukkitPlatform platform, Player player) {
        this.platform = platform;
        this.player = player;
    }

    @Override
    public String id() {
        return player.getName().toLowerCase(Locale.ROOT);
    }

    @Override
    public String name() {
        return player.getName();
    }

    @Override
    public UUID uuid() {
        return player.getUniqueId();
    }

    @Override
    public boolean isOnline() {
        return player.isOnline();
    }

    @Override
    public boolean isDead() {
        return player.isDead();
    }

    /** The language part of the client's locale: "ru_ru" gives "ru". */
    @Override
    public String language() {
        Object locale = Reflect.call(LOCALE, player);
        return locale == null ? null : locale.toString().toLowerCase(Locale.ROOT).split("[_-]")[0];
    }

    @Override
    public boolean canClick() {
        return !platform.isBedrock(player);
    }

    @Override
    public void send(Rich message) {
        platform.chat().send(player, message);
    }

    @Override
    public void title(String title, String subtitle, String titleColor, String subtitleColor) {
        platform.effects().title(player, title, subtitle, titleColor, subtitleColor);
    }

    @Override
    public void sound(Cue cue) {
        platform.effects().sound(player, cue);
    }
}
