/*
 * Checks text handling by building Texts objects from inline maps and comparing results with exact
 * expected strings. It covers which template and language win when several maps could answer, how
 * render turns &-codes and {n} placeholders into styled spans, and how Format turns dates,
 * durations, hour limits, prices and long strings into text. The helpers map and spans turn
 * compact test input and rendered output into comparable strings.
 */
package app.soldario.minecraft.core;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Template lookup, the colour and argument markup, and the common formats. */
class TextsTest {

    /** "k=v|k=v" as a map. */
    static Map<String, String> map(String pairs) {
        // The value is everything after the first "=", so "a=b=c" maps a to "b=c"; a pair without
        // "=" throws.
        Map<String, String> out = new HashMap<>();
        for (String pair : pairs.split("\\|")) out.put(pair.split("=")[0], pair.split("=", 2)[1]);
        return out;
    }

    /**
     * Each span becomes "text|colour", plus "|b" when bold and "|command|hover" when clickable.
     */
    static List<String> spans(Rich rich) {
        List<String> out = new ArrayList<>();
        for (Rich.Span s : rich.spans())
            out.add(s.text + "|" + s.color + (s.bold ? "|b" : "") + (s.command != null ? "|" + s.command + "|" + s.hover : ""));
        return out;
    }

    @Test
    void templatesFallBackAndLanguagesArePicked() {
        // Arguments: bundled templates by language, overriding templates by language, the default
        // language "ru", and a flag.
        Texts texts = new Texts(
                Map.of("en", map("k1=en|k2=en|k3=en|k4=en|k5=en"), "ru", map("k1=ru|k2=ru|k3=ru|k4=ru"),
                        "de", map("k1=de|k2=de")),
                Map.of("de", map("k1=my de"), "ru", map("k1=my ru|k2=my ru|k3=my ru"), "xx", map("k1=xx")),
                "ru", true);
        List<String> found = new ArrayList<>();
        for (String key : new String[] {"k1", "k2", "k3", "k4", "k5", "k6"}) found.add(texts.template("de", key));
        // Traced for "de": k1 comes from the de override, k2 from bundled de, k3 from the ru
        // override, k4 from bundled ru, k5 from bundled en, and k6, found nowhere, comes back as
        // the key.
        assertEquals(List.of("my de", "de", "my ru", "ru", "en", "k6"), found);

        TestPlatform.Player player = new TestPlatform.Player("steve");
        found.clear();
        for (String locale : new String[] {"de", "xx", "en_us"}) {
            player.language = locale;
            found.add(texts.languageOf(player));
        }
        found.add(texts.languageOf(null));
        // "xx" exists only among the overrides and is still chosen; "en_us" matches nothing and
        // falls to the default "ru", as does a null player.
        assertEquals(List.of("de", "xx", "ru", "ru"), found);
        // The player's language is still "en_us" here, and this instance, built with false and
        // default "en", answers "en".
        assertEquals("en", new Texts(Map.of("en", Map.of()), null, "en", false).languageOf(player));
        // The default "fr" has no templates, and the console language is expected to become "ru",
        // not the only bundled language "en".
        assertEquals("ru", new Texts(Map.of("en", Map.of()), null, "fr", false).consoleLanguage());
        assertEquals("xx", new Texts(Map.of(), Map.of("xx", Map.of()), "xx", false).consoleLanguage());
    }

    @Test
    void renderReadsColourCodesAndArguments() {
        // Traced: &A is read case-insensitively as green; &l adds bold to that colour; &r returns
        // to the base colour without bold; &#ff8800 comes out upper-cased; &c after &l starts red
        // without bold; &z, a lone & and the five-digit &#12345 stay as literal text.
        assertEquals(List.of("Green |#55FF55", "Bold|#55FF55|b", " plain |#111111", "x|#FF8800", "NB&zq & &#12345 &|#FF5555"),
                spans(Texts.render("&AGreen &lBold&r plain &#ff8800x&l&cNB&zq & &#12345 &", "#111111")));

        Rich button = Rich.command("[Claim]", "#AAAAAA", "/store claim 1", "Click");
        // {0} inserts the button with its own colour and command while still taking the
        // surrounding bold. {1} and {2} take the base colour; plain's null colour falls back to
        // it. {3}, with no such argument, and {}, {123} and {a} stay as literal text.
        assertEquals(List.of("Hi |#111111|b", "[Claim]|#AAAAAA|b|/store claim 1|Click", ", |#111111|b",
                        "you|#111111|b", "!|#111111|b", "plain|#111111|b", " {3} {} {123} {a}|#111111|b"),
                spans(Texts.render("&lHi {0}, {1}!{2} {3} {} {123} {a}", "#111111", button, "you",
                        Rich.text("plain", null))));
    }

    @Test
    void formats() {
        Texts texts = new Texts(Map.of("en", map("time.date=dd.MM.yyyy|time.days={0}d {1}h|time.days_only={0}d"
                        + "|time.hours={0}h {1}m|time.hours_only={0}h|time.minutes={0}m|shop.free=free|limit.once=once"
                        + "|limit.week=weekly|limit.weeks={0} weeks|limit.day=daily|limit.days={0} days"
                        + "|limit.hour=hourly|limit.hours={0} hours"), "de", map("time.date=bbb")),
                null, "en", false);
        Instant when = Instant.parse("2030-05-06T07:08:09Z");
        LocalDate day = when.atZone(ZoneId.systemDefault()).toLocalDate();
        // The en date uses dd.MM.yyyy in the system zone; the "bbb" pattern for de is expected to
        // give the ISO date instead.
        assertEquals(String.format("%02d.%02d.%d", day.getDayOfMonth(), day.getMonthValue(), day.getYear()),
                Format.date(texts, "en", when));
        assertEquals(day.toString(), Format.date(texts, "de", when));

        List<String> out = new ArrayList<>();
        // Traced: P2DT5H30M gives "2d 5h" (minutes dropped), PT3H20M10S gives "3h 20m", PT90S
        // rounds up to "2m", and zero or negative gives at least "1m".
        for (String d : new String[] {"P2DT5H30M", "PT3H20M10S", "PT90S", "PT0S", "PT-5S"})
            out.add(Format.remaining(texts, "en", Duration.parse(d)));
        // Traced: PT59M30S rounds up to a whole hour, "1h"; PT25H gives "1d 1h"; PT24H gives days
        // only, "1d"; PT61M gives "1h 1m"; a negative wait gives "1m".
        for (String d : new String[] {"PT59M30S", "PT25H", "PT24H", "PT61M", "PT-1M"})
            out.add(Format.wait(texts, "en", Duration.parse(d)));
        assertEquals(List.of("2d 5h", "3h 20m", "2m", "1m", "1m", "1h", "1d 1h", "1d", "1h 1m", "1m"), out);

        out.clear();
        // 336 gives "2 weeks" and 168 gives "weekly"; 48 gives "2 days" and 24 gives "daily"; 36
        // is not whole days, so it stays "36 hours"; 1 gives "hourly".
        for (int hours : new int[] {336, 168, 48, 24, 36, 1}) out.add(Format.limit(texts, "en", hours, false));
        out.add(Format.limit(texts, "en", 24, true));
        assertEquals(List.of("2 weeks", "weekly", "2 days", "daily", "36 hours", "hourly", "once"), out);
        // A limit of 0 gives no text at all, while the true flag gave "once" even with 24 hours.
        assertNull(Format.limit(texts, "en", 0, false));

        // Zero uses the shop.free template; 199 gets a ruble sign although no template for it is
        // given.
        assertEquals("free 199 \u20bd", Format.price(texts, "en", 0) + " " + Format.price(texts, "en", 199));
        // Traced: null gives ""; " a\r\nb" is trimmed and each line break becomes a space, giving
        // "a  b"; limit 10 keeps 7 characters plus "..."; limit 2 leaves only "..."; " abc " fits
        // 3 once trimmed.
        assertEquals("|a  b|abcdefg...|...|abc", String.join("|", Format.clip(null, 5), Format.clip(" a\r\nb", 5),
                Format.clip("abcdefghijkl", 10), Format.clip("abcdef", 2), Format.clip(" abc ", 3)));
    }
}
