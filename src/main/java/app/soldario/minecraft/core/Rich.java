/*
 * Rich is an ordered list of styled text spans, which can be built from a single span or a list.
 * append, colored and join each return a new Rich and leave their inputs unchanged. plain() and
 * isEmpty() read only the span texts. colored() fills in a color only where a span has none, so
 * spans that set their own color keep it.
 */
package app.soldario.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Форматированная строка ядра — спаны с цветом, полужирным,
 * командой или ссылкой по клику и подсказкой.
 */
public final class Rich {

    /** Один кусок текста со своим оформлением; цвет null — цвет по умолчанию. */
    public static final class Span {
        public final String text;
        public final String color;
        public final boolean bold;
        public final String command;   // команда, выполняемая по клику
        public final String url;       // ссылка, открываемая по клику
        public final String hover;     // текст подсказки, null — подсказки нет

        public Span(String text, String color, boolean bold,
                    String command, String url, String hover) {
            // A null text becomes "", so plain() and isEmpty() can read span text without null
            // checks.
            this.text = text == null ? "" : text;
            this.color = color;
            this.bold = bold;
            this.command = command;
            this.url = url;
            this.hover = hover;
        }

        /**
         * Returns this same span when it already has a color or the fallback is null. Otherwise it
         * returns a copy with the fallback color that keeps bold, click and hover.
         */
        Span recolor(String fallback) {
            return color == null && fallback != null
                ? new Span(text, fallback, bold, command, url, hover) : this;
        }
    }

    /**
     * EMPTY has no spans, so isEmpty() is true and plain() returns "".
     */
    public static final Rich EMPTY = new Rich(Collections.<Span>emptyList());

    private final List<Span> spans;

    private Rich(List<Span> spans) {
        this.spans = spans;
    }

    public static Rich text(String text, String color) {
        return of(new Span(text, color, false, null, null, null));
    }

    public static Rich bold(String text, String color) {
        return of(new Span(text, color, true, null, null, null));
    }

    /** Кусок, кликом на который игрок выполнит команду. */
    public static Rich command(String text, String color, String command, String hover) {
        return of(new Span(text, color, false, command, null, hover));
    }

    /** Кусок со ссылкой. */
    public static Rich link(String text, String color, String url, String hover) {
        return of(new Span(text, color, false, null, url, hover));
    }

    public static Rich of(Span one) {
        List<Span> spans = new ArrayList<Span>(1);
        spans.add(one);
        return new Rich(spans);
    }

    public static Rich of(List<Span> spans) {
        // Copies the caller's list, so later changes to that list do not reach this Rich.
        return new Rich(Collections.unmodifiableList(new ArrayList<Span>(spans)));
    }

    public List<Span> spans() {
        return spans;
    }

    /**
     * True for zero spans and also when every span's text is empty. A span with "" text and a
     * hover still counts as empty.
     */
    public boolean isEmpty() {
        for (Span span : spans) {
            if (!span.text.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Текст без цвета и стилей. */
    public String plain() {
        StringBuilder out = new StringBuilder();
        for (Span span : spans) {
            out.append(span.text);
        }
        return out.toString();
    }

    /**
     * This Rich's spans come first and the other's follow. Neither operand is changed.
     */
    public Rich append(Rich other) {
        List<Span> spans = new ArrayList<Span>(this.spans);
        spans.addAll(other.spans);
        return new Rich(Collections.unmodifiableList(spans));
    }

    /** Красит куски, у которых цвет не задан. */
    public Rich colored(String defaultColor) {
        // Example: spans ["a" with null color, "b" with #FF0000] and default #FFFFFF give "a"
        // #FFFFFF, while "b" keeps #FF0000.
        List<Span> out = new ArrayList<Span>(spans.size());
        for (Span span : spans) {
            out.add(span.recolor(defaultColor));
        }
        return new Rich(Collections.unmodifiableList(out));
    }

    /**
     * Separator spans have a null color, so a later colored() paints them. Three parts with "; "
     * give part, sep, part, sep, part. An empty list gives no spans.
     */
    public static Rich join(List<Rich> parts, String separator) {
        List<Span> spans = new ArrayList<Span>();
        for (int i = 0; i < parts.size(); ++i) {
            if (i > 0) {
                spans.add(new Span(separator, null, false, null, null, null));
            }
            spans.addAll(parts.get(i).spans);
        }
        return new Rich(Collections.unmodifiableList(spans));
    }
}
