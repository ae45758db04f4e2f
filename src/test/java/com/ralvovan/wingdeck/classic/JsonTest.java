package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class JsonTest {
    @Test
    public void quoteEscapesAndStringValueReadsThemBack() {
        String raw = "say \"hi\"\\ now\n\ttab\u0001";
        String quoted = Json.quote(raw);
        assertEquals("\"say \\\"hi\\\"\\\\ now\\n\\ttab\\u0001\"", quoted);
        assertEquals(raw, Json.stringValue("{\"text\":" + quoted + "}", "text"));
        assertEquals("caf\u00e9 a/b", Json.stringValue("{\"t\":\"caf\\u00e9 a\\/b\"}", "t"));
    }

    @Test
    public void nestedValuesAreSkippedOrReturnedWhole() {
        String json = "{ \"state\" : {\"music\":{\"type\":\"inner\",\"title\":\"}{\"}}, "
                + "\"lines\":[{\"startMs\":0},3,{\"startMs\":5}], \"type\":\"state.patch\"}";
        assertEquals("state.patch", Json.stringValue(json, "type"));
        String state = Json.objectValue(json, "state");
        assertEquals("{\"music\":{\"type\":\"inner\",\"title\":\"}{\"}}", state);
        assertEquals("}{", Json.stringValue(Json.objectValue(state, "music"), "title"));
        Vector lines = Json.arrayObjectValues(Json.arrayValue(json, "lines"), 10);
        assertEquals(2, lines.size());
        assertEquals(5, Json.longValue((String) lines.elementAt(1), "startMs", -1));
        assertEquals(1, Json.arrayObjectValues(Json.arrayValue(json, "lines"), 1).size());
        assertNull(Json.objectValue(json, "lines"));
    }

    @Test
    public void missingOrMistypedKeysGiveTheFallback() {
        String json = "{\"a\":null,\"b\":false,\"n\":-42,\"s\":\"x\"}";
        assertTrue(Json.hasValue(json, "a"));
        assertTrue(Json.hasValue(json, "b"));
        assertFalse(Json.hasValue(json, "c"));
        assertNull(Json.stringValue(json, "a"));
        assertNull(Json.stringValue(json, "n"));
        assertFalse(Json.booleanValue(json, "b", true));
        assertTrue(Json.booleanValue(json, "s", true));
        assertEquals(-42, Json.longValue(json, "n", 0));
        assertEquals(7, Json.longValue(json, "s", 7));
        assertNull(Json.stringValue("[\"s\"]", "s"));
        assertNull(Json.stringValue("{\"s\":\"unterminated", "s"));
        assertNull(Json.stringValue(null, "s"));
    }
}
