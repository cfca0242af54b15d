package app.soldario.minecraft.bukkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * The server's version, and whether it is Folia or a hybrid (Forge / NeoForge) server.
 */
final class ServerVersion {
    final int major;
    final int minor;
    final int patch;

    /** The matched version, or the raw Bukkit version when it did not match. */
    final String text;
    final boolean folia;
    final boolean hybrid;

    /**
     * The match is anchored at the start and the patch is optional. "1.20.4-R0.1-SNAPSHOT" gives
     * 1, 20, 4 with text "1.20.4"; "1.21-R0.1" gives patch 0.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private ServerVersion(int major, int minor, int patch, String text, boolean folia, boolean hybrid) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.text = text;
        this.folia = folia;
        this.hybrid = hybrid;
    }

    static ServerVersion detect() {
        String bukkit = Bukkit.getBukkitVersion();
        Matcher m = VERSION.matcher(bukkit == null ? "" : bukkit);
        // A null or unmatched version falls back to 1.8.0. The text keeps the raw string, or "?"
        // for null.
        int major = 1, minor = 8, patch = 0;
        String text = bukkit == null ? "?" : bukkit;
        if (m.find()) {
            major = Integer.parseInt(m.group(1));
            minor = Integer.parseInt(m.group(2));
            patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            text = m.group(0);
        }

        boolean folia = Reflect.hasClass("io.papermc.paper.threadedregions.RegionizedServer");
        boolean hybrid = Reflect.hasClass("net.minecraftforge.common.MinecraftForge")
                || Reflect.hasClass("net.neoforged.neoforge.common.NeoForge")
                || Reflect.hasClass("cpw.mods.fml.common.FMLCommonHandler");
        return new ServerVersion(major, minor, patch, text, folia, hybrid);
    }

    /** True when the Minecraft version is at least 1.minor, or the major version is above 1. */
    boolean atLeast(int minor) {
        // atLeast(13) is true for 1.13 and above, and for any major version above 1 whatever its
        // minor.
        return major > 1 || this.minor >= minor;
    }

    String serverName() {
        String name = Bukkit.getName();
        // A null, empty or "CraftBukkit" name is refined by the presence of SpigotConfig. For
        // example this gives "Spigot 1.20.4".
        if (name == null || name.isEmpty() || name.equals("CraftBukkit")) {
            name = Reflect.hasClass("org.spigotmc.SpigotConfig") ? "Spigot" : "CraftBukkit";
        }
        return name + " " + text;
    }

}
