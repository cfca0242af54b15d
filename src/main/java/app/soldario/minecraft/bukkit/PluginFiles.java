package app.soldario.minecraft.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The plugin's files: resources of the jar, the copies installed in the data folder, and YAML
 * read through SnakeYAML, which servers ship.
 */
final class PluginFiles {
    private final JavaPlugin plugin;

    PluginFiles(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Copies the jar's resource into the data folder, unless a copy is there already. */
    void install(String name) throws IOException {
        File target = new File(plugin.getDataFolder(), name);
        if (target.exists()) return;
        byte[] bytes = resource(name);
        if (bytes == null) throw new IOException("the jar has no " + name);
        File folder = target.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        Files.write(target.toPath(), bytes);
    }

    /**
     * The parsed file, or null. A missing file leaves {@code problem[0]} null; an unreadable one
     * sets it to a message naming the file.
     */
    Map<String, Object> yaml(File file, String[] problem) {
        problem[0] = null;
        if (!file.isFile()) return null;
        try {
            return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            problem[0] = "soldaRio: cannot read " + file.getPath() + ": " + e.getMessage();
            return null;
        }
    }

    /** The jar's own copy of a YAML file, or null when the jar has none. */
    Map<String, Object> bundledYaml(String name) {
        byte[] bytes = resource(name);
        return bytes == null ? null : parse(new String(bytes, StandardCharsets.UTF_8));
    }

    /** The bytes of a jar resource, or null. */
    byte[] resource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String text) {
        Object document = new Yaml().load(text);
        // An empty file reads as an empty document.
        if (document == null) return new LinkedHashMap<>();
        if (!(document instanceof Map)) throw new IllegalArgumentException("not a YAML mapping");
        return (Map<String, Object>) document;
    }

    /** Nested maps as dotted keys with text values: {@code console: {loaded: x}} gives {@code console.loaded}. */
    static Map<String, String> flatten(Map<String, Object> map) {
        Map<String, String> out = new LinkedHashMap<>();
        flatten("", map, out);
        return out;
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> out) {
        if (map == null) return;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            if (entry.getValue() instanceof Map) flatten(key + ".", (Map<?, ?>) entry.getValue(), out);
            else if (entry.getValue() != null) out.put(key, String.valueOf(entry.getValue()));
        }
    }

    /** Lower-case hex of the SHA-256 of the bytes. */
    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException cannotHappen) {
            // Every JVM must support SHA-256.
            throw new IllegalStateException(cannotHappen);
        }
    }
}
