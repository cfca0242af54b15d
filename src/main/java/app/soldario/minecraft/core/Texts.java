/*
 * Resolves translation templates by key and renders them into Rich. Custom texts are checked
 * before bundled ones, first for the requested language, then for the default language, then for
 * English. render scans the template once. & codes change the color or bold state of the text that
 * follows, and {N} inserts arguments as their own spans. Console methods use the default language
 * and return plain text. Player methods pick the language through languageOf.
 */
package app.soldario.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Переводы: шаблон берется на языке игрока или консоли, подставляются
 * аргументы {N}, коды &0-&f, &l, &r и &#RRGGBB разбираются в {@link Rich}.
 */
public final class Texts {

    private static final Pattern HEX = Pattern.compile("#[0-9A-Fa-f]{6}");
    /**
     * Maps the sixteen lowercase code characters 0-9 and a-f to "#RRGGBB" strings. render and
     * nearestLegacy both read it.
     */
    private static final Map<Character, String> LEGACY = new HashMap<>();
    static {
        // Таблица 16 стандартных цветов.
        String[] table = {"000000", "0000AA", "00AA00", "00AAAA",
                "AA0000", "AA00AA", "FFAA00", "AAAAAA",
                "555555", "5555FF", "55FF55", "55FFFF",
                "FF5555", "FF55FF", "FFFF55", "FFFFFF"};
        String digits = "0123456789abcdef";
        for (int i = 0; i < digits.length(); ++i) {
            LEGACY.put(digits.charAt(i), '#' + table[i]);
        }
    }

    private final Map<String, Map<String, String>> bundled; // встроенные переводы
    private final Map<String, Map<String, String>> custom;  // свои переводы, поверх встроенных
    private final String language;
    private final boolean perPlayer;

    public Texts(Map<String, Map<String, String>> bundled,
                 Map<String, Map<String, String>> custom,
                 String language, boolean perPlayer) {
        this.bundled = bundled;
        this.custom = custom == null ? Collections.<String, Map<String, String>>emptyMap() : custom;
        // A language that neither map contains is replaced by "ru".
        this.language = bundled.containsKey(language) || this.custom.containsKey(language)
                ? language : "ru";
        this.perPlayer = perPlayer;
    }

    public String languageOf(GamePlayer player) {
        // The player's language must match a map key exactly. Otherwise, or when per-player
        // language is off, or the player is null, the default language is used.
        if (perPlayer && player != null) {
            String locale = player.language();
            if (locale != null
                    && (bundled.containsKey(locale) || custom.containsKey(locale))) {
                return locale;
            }
        }
        return language;
    }

    public String consoleLanguage() {
        return language;
    }

    /** Шаблон по ключу: нужный язык, затем язык по умолчанию, затем английский. */
    public String template(String language, String key) {
        // The lookup order is custom[requested], bundled[requested], custom[default],
        // bundled[default], bundled["en"]. A missing language map counts as not found.
        String found = lookup(custom.get(language), key);
        if (found == null) {
            found = lookup(bundled.get(language), key);
        }
        if (found == null) {
            found = lookup(custom.get(this.language), key);
        }
        if (found == null) {
            found = lookup(bundled.get(this.language), key);
        }
        if (found == null) {
            found = lookup(bundled.get("en"), key);
        }
        // Без перевода показываем сам ключ.
        return found == null ? key : found;
    }

    /** Текст для консоли на языке по умолчанию. */
    public String console(String key, Object... args) {
        return render(template(language, key), null, args).plain();
    }

    public Rich say(GamePlayer player, String defaultColor, String key, Object... args) {
        return render(template(languageOf(player), key), defaultColor, args);
    }

    public String plain(GamePlayer player, String key, Object... args) {
        return render(template(languageOf(player), key), null, args).plain();
    }

    public String plain(String language, String key, Object... args) {
        return render(template(language, key), null, args).plain();
    }

    public Rich rich(String language, String defaultColor, String key, Object... args) {
        return render(template(language, key), defaultColor, args);
    }

    /** Код ближайшего из 16 стандартных цветов для цвета #RRGGBB. */
    public static char nearestLegacy(String hex) {
        // Parses the six hex digits after '#' and picks the table entry with the smallest squared
        // RGB distance. Because the comparison is strict, a tie keeps the entry met first in
        // HashMap iteration.
        int rgb = Integer.parseInt(hex.substring(1), 16);
        char best = 'f';
        long bestDistance = Long.MAX_VALUE;
        for (Map.Entry<Character, String> entry : LEGACY.entrySet()) {
            int other = Integer.parseInt(entry.getValue().substring(1), 16);
            long r = (rgb >> 16) - (other >> 16);
            long g = ((rgb >> 8) & 0xFF) - ((other >> 8) & 0xFF);
            long b = (rgb & 0xFF) - (other & 0xFF);
            long distance = r * r + g * g + b * b;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getKey();
            }
        }
        return best;
    }

    private static String lookup(Map<String, String> langText, String key) {
        return langText == null ? null : langText.get(key);
    }

    public static Rich render(String template, String defaultColor, Object... args) {
        List<Rich.Span> spans = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        String color = defaultColor;
        boolean bold = false;
        int length = template.length();

        for (int i = 0; i < length; ++i) {
            char c = template.charAt(i);

            // &<код>: цвет, &l — полужирный, &r — сброс, &#RRGGBB — свой цвет.
            if (c == '&' && i + 1 < length) {
                // The code is lowercased, so &A acts like &a and &L acts like &l.
                char code = Character.toLowerCase(template.charAt(i + 1));
                String hex = LEGACY.get(code);
                // &#RRGGBB needs all seven characters after '&' to exist and to match HEX;
                // otherwise the '&' is kept as text.
                boolean hexCode = code == '#'
                    && i + 8 <= length
                    && HEX.matcher(template.substring(i + 1, i + 8)).matches();
                if (hex != null || code == 'l' || code == 'r' || hexCode) {
                    // The text gathered so far is flushed with the old style before the style
                    // changes.
                    flush(spans, run, color, bold);
                    if (hex != null) {
                        // A color code turns bold off, so "&a&l" gives bold text but "&l&a" does
                        // not.
                        color = hex; bold = false; ++i;
                    } else if (code == 'l') {
                        bold = true; ++i;
                    } else if (code == 'r') {
                        // &r restores defaultColor, which may be null and so leaves the span
                        // uncolored.
                        color = defaultColor; bold = false; ++i;
                    } else {
                        color = template.substring(i + 1, i + 8).toUpperCase(Locale.ROOT);
                        // Adding 7 here plus the loop's increment skips all eight characters of
                        // "&#RRGGBB".
                        bold = false; i += 7;
                    }
                    continue;
                }
            }

            // {N} — подстановка аргумента с номером до двух цифр.
            if (c == '{') {
                int end = template.indexOf('}', i);
                // indexOf finds the first '}' after '{'. "{0}" and "{12}" pass, while "{}" and
                // "{123}" stay literal.
                if (end > i + 1 && end - i <= 3) {
                    String number = template.substring(i + 1, end);
                    if (number.chars().allMatch(Character::isDigit)) {
                        int index = Integer.parseInt(number);
                        // With a null args array or an index past its end, the placeholder stays
                        // in the text, for example "{5}" with two arguments.
                        if (args != null && index < args.length) {
                            flush(spans, run, color, bold);
                            insert(spans, args[index], color, bold);
                            // i is set to the '}', and the loop's increment moves past it.
                            i = end;
                            continue;
                        }
                    }
                }
            }

            run.append(c);
        }
        flush(spans, run, color, bold);
        return Rich.of(spans);
    }

    private static void flush(List<Rich.Span> spans, StringBuilder run,
                              String color, boolean bold) {
        // An empty run adds no span, so back-to-back codes and placeholders leave no empty spans.
        if (run.length() == 0) {
            return;
        }
        spans.add(new Rich.Span(run.toString(), color, bold, null, null, null));
        run.setLength(0);
    }

    private static void insert(List<Rich.Span> spans, Object arg, String color, boolean bold) {
        // An inserted Rich keeps its own colors, clicks and hovers. A span without a color takes
        // the current color, and bold is set if either the span or the template has it.
        if (arg instanceof Rich) {
            for (Rich.Span span : ((Rich) arg).spans()) {
                // Свой цвет подстановки сохраняется, как и ее клики и подсказки.
                spans.add(new Rich.Span(span.text,
                    span.color != null ? span.color : color,
                    span.bold || bold,
                    span.command, span.url, span.hover));
            }
        } else {
            // Other arguments use String.valueOf, so a null argument shows as "null".
            spans.add(new Rich.Span(String.valueOf(arg), color, bold, null, null, null));
        }
    }
}
