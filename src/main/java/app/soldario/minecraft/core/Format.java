package app.soldario.minecraft.core;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Форматы, в которых текст встречается чаще всего. Все берут язык и
 * вариант слова из {@link Texts}.
 */
public final class Format {
    private Format() {
    }

    /**
     * Дата по шаблону {@code time.date} из словаря языка.
     */
    public static String date(Texts texts, String language, Instant when) {
        final String template = texts.template(language, "time.date");
        DateTimeFormatter format;

        try {
            // The language tag, such as "ru", also picks the locale for month and day names.
            format = DateTimeFormatter.ofPattern(template, Locale.forLanguageTag(language));
        } catch (IllegalArgumentException broken) {
            // Неверный шаблон в словаре — берём ISO-дату.
            format = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);
        }

        // Uses the server's default time zone, so the shown date depends on where the server runs.
        return format.format(when.atZone(ZoneId.systemDefault()));
    }

    /**
     * Сколько осталось — дни и часы, часы и минуты или одни минуты.
     */
    public static String remaining(Texts texts, String language, Duration left) {
        // Negative durations count as zero.
        if (left.isNegative()) {
            left = Duration.ZERO;
        }

        final long days = left.toDays();
        // For 2 days 5 h 30 min this gives days 2 and hours 5; minutes are dropped.
        final long hours = left.toHours() % 24;

        if (days >= 1) {
            return texts.plain(language, "time.days", days, hours);
        }

        final long minutes = left.toMinutes() % 60;

        // Under a day: 3 h 20 min gives hours 3 and minutes 20, with seconds dropped.
        if (left.toHours() >= 1) {
            return texts.plain(language, "time.hours", left.toHours(), minutes);
        }

        // Rounds up with a minimum of 1: 0 s and 60 s give 1, 90 s gives 2.
        return texts.plain(language, "time.minutes", Math.max(1, (left.getSeconds() + 59) / 60));
    }

    /**
     * Сколько ещё ждать, с округлением вверх до минут.
     */
    public static String wait(Texts texts, String language, Duration left) {
        // Rounds the whole duration up to minutes first: 59 min 30 s becomes 60 and reads as 1
        // hour; zero or negative gives 1 minute.
        final long minutes = Math.max(1, (Math.max(0, left.getSeconds()) + 59) / 60);

        // 1,440 minutes per day: 1,500 minutes gives 1 day, 1 hour, tail 0.
        final long days = minutes / 1_440;
        final long hours = (minutes % 1_440) / 60;
        final long tail = minutes % 60;

        if (days > 0) {
            return hours > 0
                    ? texts.plain(language, "time.days", days, hours)
                    : texts.plain(language, "time.days_only", days);
        }

        if (hours > 0) {
            return tail > 0
                    ? texts.plain(language, "time.hours", hours, tail)
                    : texts.plain(language, "time.hours_only", hours);
        }

        // Here tail is the whole duration, 1 to 59 minutes.
        return texts.plain(language, "time.minutes", tail);
    }

    /**
     * Подпись лимита покупок.
     *
     * {@code null}, когда лимита нет. {@code windowHours} — окно лимита
     * в часах, {@code once} — покупка возможна лишь однажды, тогда окно
     * не показывается.
     */
    public static String limit(Texts texts, String language, int windowHours, boolean once) {
        if (once) {
            return texts.plain(language, "limit.once");
        }

        if (windowHours <= 0) {
            return null;
        }

        // 168 hours per week; weeks are tested first, so 336 reads as 2 weeks, 48 as 2 days and 36
        // as 36 hours.
        final String unit = windowHours % 168 == 0
                ? "week"
                : windowHours % 24 == 0
                ? "day"
                : "hour";

        // Число берём в той же единице, которой подписываем окно.
        final int value = unit.equals("week")
                ? windowHours / 168
                : unit.equals("day")
                ? windowHours / 24
                : windowHours;

        // A value of 1 uses the singular key with no number, such as "limit.week"; others use the
        // plural key, such as "limit.weeks".
        return value == 1
                ? texts.plain(language, "limit." + unit)
                : texts.plain(language, "limit." + unit + "s", value);
    }

    /**
     * Цена в рублях, для нулевой — текст {@code shop.free}.
     */
    public static String price(Texts texts, String language, int rubles) {
        // Zero shows the free text; any other amount is the number with the ruble sign.
        return rubles == 0 ? texts.plain(language, "shop.free") : rubles + " \u20bd";
    }

    /**
     * Режет строку до {@code max} символов, добавляя {@code ...}, если
     * пришлось резать. Переносы строк заменяются пробелами.
     */
    public static String clip(String text, int max) {
        if (text == null) {
            return "";
        }

        final String flat = text.replace('\r', ' ').replace('\n', ' ').trim();

        // The text is flattened and trimmed before the length test; with max 10, "abcdefghijkl"
        // becomes "abcdefg...", and max 2 gives "...".
        return flat.length() <= max ? flat : flat.substring(0, Math.max(0, max - 3)).trim() + "...";
    }
}
