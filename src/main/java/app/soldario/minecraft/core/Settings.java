/*
 * Reads a configuration map once into final fields and uses a fallback for every missing or
 * invalid value. Only some invalid values are reported: an unknown delivery mode and bad colors
 * are added to problem. A bad language or a bad boolean value is replaced without a report. root
 * may be null, and so may the colors section; in that case every helper returns its fallback.
 */
package app.soldario.minecraft.core;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Настройки плагина, прочитанные из конфигурации. */
public final class Settings {

    /** Способ выдачи покупок. */
    public enum Delivery {

        AUTO,

        BOX
    }

    public static final String DEFAULT_TEXT = "#E9EEF5";
    public static final String DEFAULT_ACCENT = "#8AB4F8";
    public static final String DEFAULT_HIGHLIGHT = "#F4C76B";
    public static final String DEFAULT_SUCCESS = "#81C995";
    public static final String DEFAULT_ERROR = "#F28B82";

    /**
     * The whole value must be '#' followed by exactly six hex digits, in either case.
     */
    private static final Pattern HEX = Pattern.compile("^#[0-9A-Fa-f]{6}$");

    public final Delivery delivery;
    public final String language;
    public final boolean playerLanguage;
    public final boolean notifyOnJoin;
    public final boolean titles;
    public final boolean sounds;

    /** {@code false} только при значении off или false. */
    public final boolean waitForLogin;

    public final String textColor;
    public final String accentColor;
    public final String highlightColor;
    public final String successColor;
    public final String errorColor;

    /** Некорректные значения, уже замененные запасными, одной строкой; null — ошибок нет. */
    public final String problem;

    private Settings(Map<String, Object> root) {
        StringBuilder problem = new StringBuilder();

        // Matching is case-insensitive after trimming. Example: "Manual" becomes AUTO and adds
        // "delivery: manual -> auto; " to problem.
        String delivery = string(root, "delivery", "auto").toLowerCase(Locale.ROOT);
        if ("box".equals(delivery)) {
            this.delivery = Delivery.BOX;
        } else {
            this.delivery = Delivery.AUTO;
            if (!"auto".equals(delivery)) {
                problem.append("delivery: ").append(delivery).append(" -> auto; ");
            }
        }

        String language = string(root, "language", "ru").toLowerCase(Locale.ROOT);
        // The value is lowercased first, so "EN" becomes "en". A value that is not two or three
        // Latin letters silently becomes "ru".
        this.language = language.matches("[a-z]{2,3}") ? language : "ru";

        this.playerLanguage = bool(root, "player-language", true);
        this.notifyOnJoin = bool(root, "notify-on-join", true);
        this.titles = bool(root, "titles", true);
        this.sounds = bool(root, "sounds", true);

        String wait = string(root, "wait-for-login", "auto").toLowerCase(Locale.ROOT);
        // Every value other than off or false gives true, including auto, on, an empty string and
        // unknown words.
        this.waitForLogin = !("off".equals(wait) || "false".equals(wait));

        // section returns null when "colors" is missing or is not a map. string() then returns
        // each default color.
        Map<String, Object> colors = section(root, "colors");
        this.textColor = color(colors, "text", DEFAULT_TEXT, problem);
        this.accentColor = color(colors, "accent", DEFAULT_ACCENT, problem);
        this.highlightColor = color(colors, "highlight", DEFAULT_HIGHLIGHT, problem);
        this.successColor = color(colors, "success", DEFAULT_SUCCESS, problem);
        this.errorColor = color(colors, "error", DEFAULT_ERROR, problem);

        // trim removes the space after the last "; ". For example, "colors.text: red -> #E9EEF5; "
        // is stored as "colors.text: red -> #E9EEF5;".
        this.problem = problem.length() == 0 ? null : problem.toString().trim();
    }

    public static Settings from(Map<String, Object> root) {
        return new Settings(root);
    }

    /**
     * Non-string values go through String.valueOf, so a number 5 becomes "5". The result is
     * trimmed; the fallback is returned as given.
     */
    private static String string(Map<String, Object> root, String key, String fallback) {
        Object value = root == null ? null : root.get(key);
        return value == null ? fallback : String.valueOf(value).trim();
    }

    /**
     * A real Boolean is used directly. Text is matched case-insensitively against true/yes/on and
     * false/no/off, and anything else returns the fallback without a report.
     */
    private static boolean bool(Map<String, Object> root, String key, boolean fallback) {
        Object value = root == null ? null : root.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return fallback;
        }
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("yes") || text.equals("on")) {
            return true;
        }
        if (text.equals("false") || text.equals("no") || text.equals("off")) {
            return false;
        }
        return fallback;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> root, String key) {
        Object value = root == null ? null : root.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** Цвет из настроек или запасной; неверное значение дописывается в problem. */
    private static String color(Map<String, Object> colors, String key, String fallback,
                                StringBuilder problem) {
        // The fallback also passes through this check; the DEFAULT_ constants all satisfy HEX. A
        // valid "#8ab4f8" is returned as "#8AB4F8". An invalid "red" under accent adds
        // "colors.accent: red -> #8AB4F8; " to problem.
        String value = string(colors, key, fallback);
        if (HEX.matcher(value).matches()) {
            return value.toUpperCase(Locale.ROOT);
        }
        problem.append("colors.").append(key).append(": ").append(value)
            .append(" -> ").append(fallback).append("; ");
        return fallback;
    }
}
