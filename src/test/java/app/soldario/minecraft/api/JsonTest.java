package app.soldario.minecraft.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The plugin's JSON reader and writer. */
class JsonTest {

    @Test
    void parsesTypesInOrder() {
        Map<String, Object> m = Json.parseObject(" {\"i\": -5, \"big\": 12345678901234567890, \"d\": 1.5e2,"
                + " \"t\": true, \"n\": null, \"a\": [1, \"x\", {\"k\": []}, false],"
                + " \"s\": \"q\\\"\\\\\\/\\n\\t\\r\\b\\f\\u00e9\\u004A\"}\n");
        assertEquals(List.of("i", "big", "d", "t", "n", "a", "s"), List.copyOf(m.keySet()));
        assertEquals(-5L, m.get("i"));
        assertEquals(1.2345678901234567E19, m.get("big"));
        assertEquals(150.0, m.get("d"));
        assertEquals(true, m.get("t"));
        assertNull(m.get("n"));
        assertEquals(List.of(1L, "x", Map.of("k", List.of()), false), m.get("a"));
        assertEquals("q\"\\/\n\t\r\b\f\u00e9J", m.get("s"));
    }

    @Test
    void malformedTextIsAParseException() {
        String[] bad = {null, " [1]", "{", "{\"a\":}", "{\"a\" 1}", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":[1 2]}",
                "{\"a\":tru}", "{\"a\":-}", "{\"a\":1.2.3}", "{\"a\":\"open}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}",
                "{\"a\":\"\\u-041\"}", "{\"a\":\"tab\there\"}"};
        for (String text : bad) assertThrows(Json.ParseException.class, () -> Json.parseObject(text), text);
    }

    @Test
    void readersTolerateMissingMapsAndOtherTypes() {
        Map<String, Object> m = Map.of("s", 5, "n", "5", "d", 1.5, "big", 3_000_000_000L, "b", "true", "l", "x", "o", List.of());
        assertNull(Json.string(m, "s"));
        assertEquals("7 7 7 7 3000000000", Json.integer(null, "n", 7) + " " + Json.integer(m, "n", 7) + " "
                + Json.integer(m, "d", 7) + " " + Json.integer(m, "big", 7) + " " + Json.integer(m, "big"));
        assertFalse(Json.bool(m, "b", false));
        assertEquals(List.of(), Json.array(m, "l"));
        assertNull(Json.object(m, "o"));
    }

    @Test
    void writesWhatItReads() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("s", "q\"\\\n\r\t\b\f\u0001\u001f/\u00e9");
        value.put("n", null);
        value.put("l", List.of(1L, -2.5, true, List.of(), Map.of()));
        value.put("o", Map.of("k", List.of(Map.of("x", "y"))));
        String compact = Json.write(value);
        assertEquals("{\"s\":\"q\\\"\\\\\\n\\r\\t\\b\\f\\u0001\\u001f/\u00e9\",\"n\":null,"
                + "\"l\":[1,-2.5,true,[],{}],\"o\":{\"k\":[{\"x\":\"y\"}]}}", compact);
        assertEquals(value, Json.parseObject(compact));
        assertEquals(value, Json.parseObject(Json.writePretty(value)));
        assertEquals("{\n  \"a\": [\n    1,\n    {}\n  ],\n  \"b\": {\n    \"c\": null\n  }\n}\n",
                Json.writePretty(Json.parseObject("{\"a\":[1,{}],\"b\":{\"c\":null}}")));
        value.clear();
        value.put("x", Double.NaN);
        value.put("y", 3);
        assertEquals("{\"x\":null,\"y\":3}", Json.write(value));
    }
}
