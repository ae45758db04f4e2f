/*
 * Scans JSON text by hand without building a tree. Key lookups search only the outermost object:
 * valueStart walks its pairs in order, skipping each value with valueEnd until the key matches.
 * The typed readers then interpret the text at the returned index, while quote and escape build
 * string literals for outgoing messages. Input is checked only as far as each scan needs, and any
 * structure the scan cannot follow makes the lookup report the key as absent.
 */
package com.ralvovan.wingdeck.classic;

import java.util.Vector;

/** Small JSON helpers for WingDeck's messages. */
final class Json {
    private Json() {
    }
    static String quote(String value) {
        return "\"" + escape(value) + "\"";
    }
    static String escape(String value) {
        // A null value throws NullPointerException here.
        StringBuffer output = new StringBuffer(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': output.append("\\\\"); break;
                case '"': output.append("\\\""); break;
                case '\b': output.append("\\b"); break;
                case '\f': output.append("\\f"); break;
                case '\n': output.append("\\n"); break;
                case '\r': output.append("\\r"); break;
                case '\t': output.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        String hex = Integer.toHexString(c);
                        output.append("\\u");
                        for (int pad = hex.length(); pad < 4; pad++) {
                            output.append('0');
                        }
                        output.append(hex);
                    } else {
                        output.append(c);
                    }
            }
        }
        return output.toString();
    }
    static String stringValue(String json, String key) {
        int value = valueStart(json, key);
        // Returns null when the key is missing or its value is not a string, such as a number or
        // the null literal.
        if (value < 0 || json.charAt(value) != '"') {
            return null;
        }
        return readString(json, value);
    }
    /** Reports whether the key is present; null and false intentionally count. */
    static boolean hasValue(String json, String key) {
        return valueStart(json, key) >= 0;
    }
    /** Returns one object as a subdocument. */
    static String objectValue(String json, String key) {
        return containerValue(json, key, '{');
    }
    /** Returns one array as a subdocument. */
    static String arrayValue(String json, String key) {
        return containerValue(json, key, '[');
    }
    private static String containerValue(String json, String key,
            char opening) {
        int start = valueStart(json, key);
        // The returned text includes the opening and closing bracket. The result is null when the
        // key is missing, the value has another type, or the container is unterminated.
        if (start < 0 || json.charAt(start) != opening) {
            return null;
        }
        int end = valueEnd(json, start);
        return end < 0 ? null : json.substring(start, end);
    }
    /** Splits a top-level array into at most the requested number of objects. */
    static Vector arrayObjectValues(String json, int limit) {
        Vector objects = new Vector();
        if (json == null || limit <= 0) {
            return objects;
        }
        // The input must itself start with an array; anything else gives an empty Vector.
        int cursor = skipWhitespace(json, 0);
        if (cursor >= json.length() || json.charAt(cursor++) != '[') {
            return objects;
        }
        // The limit counts only the objects kept, because non-object elements are skipped. For
        // example, [{"a":1}, 5, {"b":2}] with limit 2 yields both objects.
        while (objects.size() < limit) {
            cursor = skipWhitespace(json, cursor);
            if (cursor >= json.length() || json.charAt(cursor) == ']') {
                break;
            }
            int end = valueEnd(json, cursor);
            if (end < 0) {
                break;
            }
            if (json.charAt(cursor) == '{') {
                objects.addElement(json.substring(cursor, end));
            }
            cursor = skipWhitespace(json, end);
            // A missing comma after an element ends the scan, keeping what was already collected.
            if (cursor >= json.length() || json.charAt(cursor) != ',') {
                break;
            }
            cursor++;
        }
        return objects;
    }
    /**
     * start must index the opening quote; the method returns null if no closing quote follows.
     */
    private static String readString(String json, int start) {
        StringBuffer output = new StringBuffer();
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                return output.toString();
            }
            // A backslash as the last character is kept literally.
            if (c != '\\' || i + 1 >= json.length()) {
                output.append(c);
                continue;
            }
            c = json.charAt(++i);
            switch (c) {
                case '"': output.append('"'); break;
                case '\\': output.append('\\'); break;
                case '/': output.append('/'); break;
                case 'b': output.append('\b'); break;
                case 'f': output.append('\f'); break;
                case 'n': output.append('\n'); break;
                case 'r': output.append('\r'); break;
                case 't': output.append('\t'); break;
                case 'u':
                    if (i + 4 < json.length()) {
                        try {
                            output.append((char) Integer.parseInt(
                                    json.substring(i + 1, i + 5), 16));
                            i += 4;
                        } catch (NumberFormatException ignored) {
                            output.append('?');
                        }
                    }
                    break;
                default: output.append(c); break;
            }
        }
        return null;
    }
    static boolean booleanValue(String json, String key, boolean fallback) {
        int i = valueStart(json, key);
        if (i < 0) {
            return fallback;
        }
        // Only the leading word is checked, so the null literal or any other value returns the
        // fallback.
        if (json.startsWith("true", i)) {
            return true;
        }
        if (json.startsWith("false", i)) {
            return false;
        }
        return fallback;
    }
    static long longValue(String json, String key, long fallback) {
        int i = valueStart(json, key);
        if (i < 0) {
            return fallback;
        }
        // Reads an optional minus and the digits after it, so "12.5" gives 12 and "1e3" gives 1.
        int end = i;
        if (end < json.length() && json.charAt(end) == '-') {
            end++;
        }
        while (end < json.length()
                && Character.isDigit(json.charAt(end))) {
            end++;
        }
        // A value with no digits at all, such as a string, gives the fallback. A lone "-" or a
        // number beyond long range fails parsing and also gives the fallback.
        if (end == i) {
            return fallback;
        }
        try {
            return Long.parseLong(json.substring(i, end));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
    /**
     * Returns the index of the first non-blank character of the value in the first pair with this
     * key, or -1. With duplicate keys the first one wins. Keys inside nested values are not seen,
     * because each value is skipped whole.
     */
    private static int valueStart(String json, String key) {
        if (json == null || key == null) {
            return -1;
        }
        int i = skipWhitespace(json, 0);
        if (i >= json.length() || json.charAt(i++) != '{') {
            return -1;
        }
        while (i < json.length()) {
            i = skipWhitespace(json, i);
            // An empty object also ends here, since '}' is not a quote.
            if (i >= json.length() || json.charAt(i) != '"') {
                return -1;
            }
            int keyEnd = stringEnd(json, i);
            if (keyEnd < 0) {
                return -1;
            }
            // Escaped keys are compared in their decoded form.
            String current = readString(json, i);
            i = skipWhitespace(json, keyEnd);
            if (i >= json.length() || json.charAt(i++) != ':') {
                return -1;
            }
            i = skipWhitespace(json, i);
            if (i >= json.length()) {
                return -1;
            }
            if (key.equals(current)) {
                return i;
            }
            int valueEnd = valueEnd(json, i);
            if (valueEnd < 0) {
                return -1;
            }
            i = skipWhitespace(json, valueEnd);
            if (i >= json.length() || json.charAt(i++) != ',') {
                return -1;
            }
        }
        return -1;
    }
    /**
     * Returns the index just past the value that begins at start, or -1 when no end can be found.
     */
    private static int valueEnd(String json, int start) {
        char first = json.charAt(start);
        if (first == '"') {
            return stringEnd(json, start);
        }
        if (first == '{' || first == '[') {
            // One depth counter covers both bracket kinds, so brackets are not checked for
            // matching pairs. For example, {"a":[1]} returns the index after the final brace.
            int depth = 0;
            for (int i = start; i < json.length(); i++) {
                char current = json.charAt(i);
                if (current == '"') {
                    i = stringEnd(json, i);
                    if (i < 0) {
                        return -1;
                    }
                    // Steps back because the for loop increments i, and stringEnd already points
                    // past the closing quote.
                    i--;
                } else if (current == '{' || current == '[') {
                    depth++;
                } else if (current == '}' || current == ']') {
                    depth--;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            }
            return -1;
        }
        // Scalars such as numbers, true or null run until whitespace, a comma or a closing
        // bracket; an empty run gives -1.
        int i = start;
        while (i < json.length()) {
            char current = json.charAt(i);
            if (isWhitespace(current) || current == ','
                    || current == '}' || current == ']') {
                break;
            }
            i++;
        }
        return i == start ? -1 : i;
    }
    private static int stringEnd(String json, int start) {
        for (int i = start + 1; i < json.length(); i++) {
            char current = json.charAt(i);
            // Skips the escaped character so that an escaped quote does not end the string.
            if (current == '\\') {
                i++;
            } else if (current == '"') {
                return i + 1;
            }
        }
        return -1;
    }
    private static int skipWhitespace(String json, int i) {
        while (i < json.length() && isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }
    /**
     * Only these four characters count as whitespace.
     */
    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }
}
