package app.soldario.minecraft.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin's own small JSON reader and writer. Objects are read as {@link LinkedHashMap}, arrays as
 * {@link List}, integral numbers as {@link Long}, other numbers as {@link Double}. The readers accept a
 * null map, so calls can be chained over missing parts of an answer.
 */
public final class Json {

    /** Malformed text, or a top level that is not an object. */
    public static final class ParseException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ParseException(String message) {
            super(message);
        }
    }

    private Json() {
    }

    // -- reading ------------------------------------------------------------------------------

    public static Map<String, Object> parseObject(String text) {
        if (text == null)
            throw new ParseException("no text");
        Parser parser = new Parser(text);
        parser.skipSpace();
        if (parser.peek() != '{')
            throw parser.fail("a JSON object was expected");
        Object value = parser.value();
        parser.skipSpace();
        if (parser.at < text.length())
            throw parser.fail("unexpected text after the object");
        return object(value);
    }

    public static String string(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** An integral number that fits an int, else the fallback. */
    public static int integer(Map<?, ?> map, String key, int fallback) {
        Long value = integer(map, key);
        return value == null || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? fallback : value.intValue();
    }

    /** An integral number, or null. */
    public static Long integer(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Long ? (Long) value : null;
    }

    public static boolean bool(Map<?, ?> map, String key, boolean fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public static Map<String, Object> object(Map<?, ?> map, String key) {
        return object(map == null ? null : map.get(key));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The array under the key, or an empty list when there is none. */
    @SuppressWarnings("unchecked")
    public static List<Object> array(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    // -- writing ------------------------------------------------------------------------------

    /** Compact JSON of maps, lists, strings, numbers, booleans and null. */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, null, "");
        return out.toString();
    }

    /** The same, indented by two spaces for files people read. */
    public static String writePretty(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, "  ", "");
        return out.append('\n').toString();
    }

    private static void write(StringBuilder out, Object value, String indent, String current) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            out.append(Double.isFinite(number) ? String.valueOf(value) : "null");
        } else if (value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.isEmpty()) {
                out.append("{}");
                return;
            }
            String inner = indent == null ? null : current + indent;
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first)
                    out.append(',');
                first = false;
                newline(out, inner);
                quote(out, String.valueOf(entry.getKey()));
                out.append(indent == null ? ":" : ": ");
                write(out, entry.getValue(), indent, inner);
            }
            newline(out, indent == null ? null : current);
            out.append('}');
        } else if (value instanceof Iterable) {
            if (!((Iterable<?>) value).iterator().hasNext()) {
                out.append("[]");
                return;
            }
            String inner = indent == null ? null : current + indent;
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first)
                    out.append(',');
                first = false;
                newline(out, inner);
                write(out, item, indent, inner);
            }
            newline(out, indent == null ? null : current);
            out.append(']');
        } else {
            quote(out, value.toString());
        }
    }

    private static void newline(StringBuilder out, String indent) {
        if (indent != null)
            out.append('\n').append(indent);
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20)
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
                }
            }
        }
        out.append('"');
    }

    // -- the parser ---------------------------------------------------------------------------

    private static final class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        ParseException fail(String message) {
            return new ParseException(message + " at position " + at);
        }

        char peek() {
            return at < text.length() ? text.charAt(at) : '\0';
        }

        void skipSpace() {
            while (at < text.length()) {
                char c = text.charAt(at);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                    return;
                at++;
            }
        }

        void expect(char c) {
            skipSpace();
            if (peek() != c)
                throw fail("'" + c + "' was expected");
            at++;
        }

        Object value() {
            skipSpace();
            char c = peek();
            switch (c) {
                case '{':
                    return readObject();
                case '[':
                    return readArray();
                case '"':
                    return readString();
                case 't':
                    return word("true", Boolean.TRUE);
                case 'f':
                    return word("false", Boolean.FALSE);
                case 'n':
                    return word("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9'))
                        return readNumber();
                    throw fail(at < text.length() ? "unexpected '" + c + "'" : "unexpected end");
            }
        }

        private Object word(String word, Object value) {
            if (!text.startsWith(word, at))
                throw fail("unexpected word");
            at += word.length();
            return value;
        }

        private Map<String, Object> readObject() {
            Map<String, Object> map = new LinkedHashMap<>();
            at++;
            skipSpace();
            if (peek() == '}') {
                at++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"')
                    throw fail("a key was expected");
                String key = readString();
                expect(':');
                map.put(key, value());
                skipSpace();
                char c = peek();
                at++;
                if (c == '}')
                    return map;
                if (c != ',')
                    throw fail("',' or '}' was expected");
            }
        }

        private List<Object> readArray() {
            List<Object> list = new ArrayList<>();
            at++;
            skipSpace();
            if (peek() == ']') {
                at++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                char c = peek();
                at++;
                if (c == ']')
                    return list;
                if (c != ',')
                    throw fail("',' or ']' was expected");
            }
        }

        private String readString() {
            StringBuilder out = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length())
                    throw fail("unterminated string");
                char c = text.charAt(at++);
                if (c == '"')
                    return out.toString();
                if (c < 0x20)
                    throw fail("control character in a string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (at >= text.length())
                    throw fail("unterminated string");
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case '"', '\\', '/' -> out.append(escaped);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        // exactly four hex digits: parseInt alone would also take "+041" or "-041"
                        if (at + 4 > text.length() || !text.substring(at, at + 4).matches("[0-9A-Fa-f]{4}"))
                            throw fail("bad \\u escape");
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> throw fail("bad escape");
                }
            }
        }

        private Object readNumber() {
            int start = at;
            if (peek() == '-')
                at++;
            boolean integral = true;
            int digits = 0;
            while (at < text.length()) {
                char c = text.charAt(at);
                if (c >= '0' && c <= '9') {
                    digits++;
                } else if (c == '.' || c == 'e' || c == 'E' || ((c == '+' || c == '-') && !integral)) {
                    integral = false;
                } else {
                    break;
                }
                at++;
            }
            String number = text.substring(start, at);
            if (digits == 0)
                throw fail("bad number");
            try {
                if (integral)
                    return Long.parseLong(number);
            } catch (NumberFormatException tooLarge) {
                // falls through to a double
            }
            try {
                return Double.parseDouble(number);
            } catch (NumberFormatException bad) {
                throw fail("bad number " + number);
            }
        }
    }
}
