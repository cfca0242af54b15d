// Stand-in for a Bukkit/Spigot server (part of it), not the real thing: what it prints, kept in order.
package app.soldario.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * The lines the server printed, echoed to System.out: log lines {@code [INFO] [name] message},
 * and what players and the console receive, colour codes stripped.
 */
final class Printer {
    /** § codes, including the §x§R§R§G§G§B§B form of hex colours. */
    private static final Pattern COLOUR = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");

    private final List<String> lines = new ArrayList<>();

    synchronized void print(String line) {
        lines.add(line);
        System.out.println(line);
        notifyAll();
    }

    synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /** The lines a player received: chat, titles, sounds, inventories and tab completions. */
    synchronized List<String> received(String player) {
        Pattern mine = Pattern.compile("^\\[(chat|title|sound|inventory|tab) " + Pattern.quote(player) + "\\] .*",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            if (mine.matcher(line).matches()) out.add(line);
        }
        return out;
    }

    /** Waits until a printed line contains the text; false when the time ran out first. */
    synchronized boolean await(String text, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int checked = 0;
        while (true) {
            for (; checked < lines.size(); checked++) {
                if (lines.get(checked).contains(text)) return true;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Prints each line of the text after the prefix, colours stripped. */
    void lines(String prefix, String text) {
        for (String line : String.valueOf(text).split("\n", -1)) print(prefix + strip(line));
    }

    static String strip(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }

    /** Chat components as text, each clickable part followed by its action, e.g. {@code Claim[run: /store claim]}. */
    static String render(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        appendAll(Arrays.asList(components), null, out);
        return out.toString();
    }

    /** Siblings in a row with the same click share one mark after the last of them. */
    private static void appendAll(List<BaseComponent> parts, ClickEvent inherited, StringBuilder out) {
        ClickEvent open = null;
        for (BaseComponent part : parts) {
            if (part == null) continue;
            ClickEvent click = part.getClickEvent();
            if (same(click, inherited)) click = null;
            if (!same(open, click)) {
                if (open != null) out.append(describe(open));
                open = click;
            }
            if (part instanceof TextComponent text) {
                out.append(text.getText());
                if (part.getExtra() != null) appendAll(part.getExtra(), click != null ? click : inherited, out);
            } else {
                out.append(part.toPlainText());
            }
        }
        if (open != null) out.append(describe(open));
    }

    private static boolean same(ClickEvent a, ClickEvent b) {
        if (a == null || b == null) return a == b;
        return a.getAction() == b.getAction() && Objects.equals(a.getValue(), b.getValue());
    }

    private static String describe(ClickEvent click) {
        String action = switch (click.getAction()) {
            case RUN_COMMAND -> "run";
            case OPEN_URL -> "open";
            case SUGGEST_COMMAND -> "suggest";
            case COPY_TO_CLIPBOARD -> "copy";
            default -> click.getAction().name().toLowerCase(Locale.ROOT);
        };
        return "[" + action + ": " + click.getValue() + "]";
    }

    /** A logger printing {@code [LEVEL] [name] message}, a thrown exception with its first stack line. */
    Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                print("[" + record.getLevel().getName() + "] [" + name + "] " + strip(formatter.format(record)));
                String prefix = "  ";
                for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
                    print(prefix + t);
                    StackTraceElement[] stack = t.getStackTrace();
                    if (stack.length > 0) print("    at " + stack[0]);
                    prefix = "  Caused by: ";
                    if (t.getCause() == t) break;
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
