package app.soldario.minecraft.core;

import app.soldario.minecraft.api.Json;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The file that ties a server to a store: soldario.json, with the API URL, the key and an optional
 * server name.
 */
public final class ConnectionSettings {

    public static final String FILE_NAME = "soldario.json";

    /** used when apiUrl is missing. */
    public static final String DEFAULT_API_URL = "https://soldario.app";

    /** The expected key shape; group 1 is the public key id. */
    private static final Pattern KEY = Pattern.compile("^adk_(?:live_)?([a-f0-9]{16})_[a-f0-9]{48}$");

    /** Optional server name: lowercase letters, digits and single '-' characters in between. */
    private static final Pattern SERVER = Pattern.compile("^[a-z0-9]+(?:-[a-z0-9]+)*$");

    /** The API base URL, without trailing slash or "/v1/plugin". */
    public final String apiUrl;
    /**
     * The full secret; console output uses maskedKey() instead.
     */
    public final String key;
    /** which server of the store this is, or null when not set. */
    public final String server;

    /** The public id part of the key, safe to show in the console. */
    public final String keyId;

    private ConnectionSettings(String apiUrl, String key, String server, String keyId) {
        this.apiUrl = apiUrl;
        this.key = key;
        this.server = server;
        this.keyId = keyId;
    }

    public String maskedKey() {
        // Only the public id is shown; a "live_" part is not repeated.
        return "adk_" + keyId + "_...";
    }

    /**
     * The result of reading: the settings, or null with a problem message; plus an optional warning
     * that does not prevent the start, such as plain http to another machine.
     */
    public static final class Loaded {
        public final ConnectionSettings settings;
        public final String problem;
        public final String warning;

        Loaded(ConnectionSettings settings, String problem, String warning) {
            this.settings = settings;
            this.problem = problem;
            this.warning = warning;
        }
    }

    // ---- reading ----------------------------------------------------------------------------------

    public static Loaded read(File file, Texts texts) {
        if (!file.isFile()) {
            return new Loaded(null, texts.console("console.settings_missing", file.getPath()), null);
        }

        Map<?, ?> json;
        try {
            // Read as UTF-8. Parser errors are RuntimeExceptions and become a problem message like
            // I/O errors do.
            json = Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return new Loaded(null, texts.console("console.settings_unreadable", file.getPath(), e.getMessage()), null);
        }

        // A missing value becomes "", so an empty apiUrl falls back to the default and an empty
        // server becomes null.
        String apiUrl = trimmed(Json.string(json, "apiUrl"));
        String key = trimmed(Json.string(json, "key"));
        String server = trimmed(Json.string(json, "server"));
        return check(file, apiUrl.isEmpty() ? DEFAULT_API_URL : apiUrl, key,
                server.isEmpty() ? null : server, texts);
    }

    private static Loaded check(File file, String apiUrl, String key, String server, Texts texts) {
        // normalize: no trailing slash, no "/v1/plugin" suffix

        String normalized = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        if (normalized.toLowerCase(Locale.ROOT).endsWith("/v1/plugin")) {
            normalized = normalized.substring(0, normalized.length() - "/v1/plugin".length());
        }

        URI parsed;
        try {
            parsed = new URI(normalized);
        } catch (URISyntaxException e) {
            parsed = null;
        }
        String scheme = parsed != null && parsed.getScheme() != null ? parsed.getScheme().toLowerCase(Locale.ROOT) : "";
        // A URL that does not parse, has no host, uses another scheme or carries a query or
        // fragment gets one shared message.
        if (parsed == null || parsed.getHost() == null
                || (!scheme.equals("https") && !scheme.equals("http"))
                // no ?query or #fragment in the API URL
                || parsed.getQuery() != null
                || parsed.getFragment() != null) {
            return new Loaded(null, texts.console("console.settings_bad_url", file.getName(), DEFAULT_API_URL), null);
        }

        // plain http is only warned about when it leaves this machine

        String warning = scheme.equals("http") && !isLoopback(parsed.getHost())
                ? texts.console("console.settings_plain_http") : null;

        // A wrong key is recognized before any connection attempt.

        String problem = keyProblem(key, texts);
        // The http warning is returned along with a key problem, so both can be reported.
        if (problem != null) return new Loaded(null, problem, warning);

        // keyProblem already checked the shape; matches() is needed for group(1)

        Matcher matcher = KEY.matcher(key);
        //noinspection ResultOfMethodCallIgnored
        matcher.matches();

        // Checked after the key, so a bad key is reported first.
        if (server != null && (server.length() > 40 || !SERVER.matcher(server).matches())) {
            return new Loaded(null, texts.console("console.settings_bad_server", file.getName()), warning);
        }

        return new Loaded(new ConnectionSettings(normalized, key, server, matcher.group(1)), null, warning);
    }

    /** What is wrong with a key, or null if it has the expected shape. */
    public static String keyProblem(String key, Texts texts) {
        if (key == null || key.isEmpty()) return texts.console("console.settings_no_key");
        if (KEY.matcher(key).matches()) return null;
        // Test keys get their own message, since they never match the pattern.
        return key.startsWith("adk_test_") ? texts.console("console.settings_test_key") : texts.console("console.settings_bad_key");
    }

    // ---- writing ----------------------------------------------------------------------------------

    public static void write(File file, String apiUrl, String key, String server) throws IOException {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("apiUrl", apiUrl);
        content.put("key", key);
        content.put("server", server);

        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }

        // written to a temporary file first, then moved over the old one.
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), Json.writePretty(content).getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- small helpers ----------------------------------------------------------------------------

    /** Whether the host is this machine, with or without brackets around the IPv6 address. */
    private static boolean isLoopback(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // The exact names only: other 127.x addresses still get the plain-http warning.
        return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("[::1]") || h.equals("::1");
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }
}
