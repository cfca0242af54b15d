/*
 * Checks how Settings reads config.yml values, and how ConnectionSettings reads, checks and writes
 * soldario.json in a temporary folder. show joins every Settings field into one line, so each
 * config case is one comparison of parsed values plus the problem text listing replaced values.
 * The connection cases start with a missing or broken file, then bad URLs, keys and server ids,
 * then a valid file. Last, one file is written and read back.
 */
package app.soldario.minecraft.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml values and the connection file soldario.json. */
class SettingsTest {
    /**
     * With no messages, each problem reads as its bare key, which is what the assertions compare.
     */
    static final Texts TEXTS = new Texts(Map.of(), null, "en", false);
    static final String HEX16 = "0123456789abcdef";
    /**
     * A key in the accepted form: a prefix, 16 hex digits, an underscore and 48 more characters.
     */
    static final String KEY = "adk_live_" + HEX16 + "_" + "0a".repeat(24);
    @TempDir
    Path dir;

    static String show(Settings s) {
        return s.delivery + " " + s.language + " " + s.playerLanguage + " " + s.notifyOnJoin + " " + s.titles + " "
                + s.sounds + " " + s.waitForLogin + " " + s.accentColor + " " + s.textColor + " " + s.errorColor + " " + s.problem;
    }

    @Test
    void configValues() {
        // An empty map gives every default and no problem.
        assertEquals("AUTO ru true true true true true #8AB4F8 #E9EEF5 #F28B82 null", show(Settings.from(Map.of())));
        // Values are trimmed and case-insensitive, and both words and booleans are read; maybe
        // silently keeps its default, while bad colors are replaced and listed, and a good one is
        // uppercased.
        assertEquals("BOX en false true false true false #8AB4F8 #E9EEF5 #F28B82 "
                        + "colors.text: #12345 -> #E9EEF5; colors.error: red -> #F28B82;",
                show(Settings.from(Map.of("delivery", " Box", "language", "EN", "titles", "No", "sounds", "on",
                        "player-language", false, "notify-on-join", "maybe", "wait-for-login", "OFF",
                        "colors", Map.of("accent", "#8ab4f8", "error", "red", "text", "#12345")))));
        // Only delivery is reported: the unknown language, the unknown word "of" and colors given
        // as a plain string fall back to defaults without a mention.
        assertEquals("AUTO ru true true true true true #8AB4F8 #E9EEF5 #F28B82 delivery: mail -> auto;",
                show(Settings.from(Map.of("delivery", "Mail", "language", "english", "wait-for-login", "of", "colors", "red"))));
    }

    /**
     * Writes the text as soldario.json, or leaves the file absent for null, then reads it.
     */
    ConnectionSettings.Loaded read(String json) throws IOException {
        File file = dir.resolve("soldario.json").toFile();
        if (json != null) Files.writeString(file.toPath(), json);
        return ConnectionSettings.read(file, TEXTS);
    }

    String problem(String url, String key, String server) throws IOException {
        return read("{\"apiUrl\": \"" + url + "\", \"key\": \"" + key + "\", \"server\": \"" + server + "\"}").problem;
    }

    @Test
    void connectionFile() throws IOException {
        // A missing file gets its own key, while broken JSON and a top-level array share the
        // unreadable key.
        assertEquals("console.settings_missing", read(null).problem);
        assertEquals("console.settings_unreadable", read("{\"key\": ").problem);
        assertEquals("console.settings_unreadable", read("[]").problem);
        // A URL must be http or https, with a host and without a query, fragment or spaces.
        for (String url : new String[] {"ftp://x.io", "https://x.io?a=1", "https://x.io/#top", "https://", "https://a b"})
            assertEquals("console.settings_bad_url", problem(url, KEY, ""), url);
        // An empty apiUrl is not a URL problem, so the key checks are reached: a blank key, a test
        // key and a key one character too long each fail.
        assertEquals("console.settings_no_key", problem("", " ", ""));
        assertEquals("console.settings_test_key", problem("", "adk_test_" + HEX16 + "_" + "0a".repeat(24), ""));
        assertEquals("console.settings_bad_key", problem("", KEY + "0", "Survival"));
        // Uppercase letters, a double dash and a 41-character id are all refused.
        for (String server : new String[] {"Survival", "a--b", "a".repeat(41)})
            assertEquals("console.settings_bad_server", problem("", KEY, server), server);

        ConnectionSettings.Loaded loaded = read("{\"apiUrl\": \"https://Store.example.com/V1/Plugin/\", \"key\": \" "
                + KEY + " \", \"server\": \"survival-2\"}");
        ConnectionSettings set = loaded.settings;
        // The key is trimmed, and the URL loses its path and trailing slash but keeps the case of
        // its host; maskedKey shows adk_, the 16-digit id and an ellipsis.
        assertEquals("https://Store.example.com " + KEY + " survival-2 adk_" + HEX16 + "_... null",
                set.apiUrl + " " + set.key + " " + set.server + " " + set.maskedKey() + " " + loaded.warning);
        assertEquals(ConnectionSettings.DEFAULT_API_URL, read("{\"key\": \"" + KEY + "\"}").settings.apiUrl);

        for (String url : new String[] {"http://127.0.0.1:8765", "http://[::1]:80"})
            assertNull(read("{\"apiUrl\": \"" + url + "\", \"key\": \"" + KEY + "\"}").warning, url);
        loaded = read("{\"apiUrl\": \"http://127.0.0.2\", \"key\": \"adk_" + HEX16 + "\"}");
        assertEquals("console.settings_plain_http", loaded.warning);
        assertEquals("console.settings_bad_key", loaded.problem);

        File file = dir.resolve("new/soldario.json").toFile();
        // write creates the missing folder; with no server the server reads back as null, and
        // keyId is the 16 digits after adk_.
        ConnectionSettings.write(file, "http://127.0.0.1:1", "adk_" + HEX16 + "_" + "b".repeat(48), null);
        set = ConnectionSettings.read(file, TEXTS).settings;
        assertEquals("http://127.0.0.1:1 " + HEX16 + " null", set.apiUrl + " " + set.keyId + " " + set.server);
        assertNull(ConnectionSettings.keyProblem(set.key, TEXTS));
        assertEquals("console.settings_no_key", ConnectionSettings.keyProblem(null, TEXTS));
    }
}
