package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.GamePlayer;

import org.bukkit.entity.Player;

/** Titles and sounds, by what the server version knows. */
final class Effects {
    private final ServerVersion version;

    Effects(ServerVersion version) {
        this.version = version;
    }

    /** Colours are #RRGGBB. */
    @SuppressWarnings("deprecation")
    void title(Player player, String title, String subtitle, String titleColor, String subtitleColor) {
        String top = Chat.legacyColor(version, titleColor) + title;
        String bottom = subtitle == null || subtitle.isEmpty() ? "" : Chat.legacyColor(version, subtitleColor) + subtitle;
        // Timings in ticks exist from 1.11 on; before, only the two texts.
        if (version.atLeast(11)) player.sendTitle(top, bottom, 10, 60, 20);
        else player.sendTitle(top, bottom);
    }

    /** A level-up for received purchases, a note-block pling for waiting ones. */
    void sound(Player player, GamePlayer.Cue cue) {
        String name;
        if (cue == GamePlayer.Cue.RECEIVED) {
            name = version.atLeast(9) ? "entity.player.levelup" : "random.levelup";
        } else {
            name = version.atLeast(13) ? "block.note_block.pling"
                    : version.atLeast(9) ? "block.note.pling" : "note.pling";
        }
        player.playSound(player.getLocation(), name, 1f, 1f);
    }
}
