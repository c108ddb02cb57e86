/*
 * Writes JSON as UTF-8 bytes in memory and fails as soon as the output would pass limit bytes. It
 * checks for thread interruption every 8192 bytes. Callers chain raw, string, number, bool and
 * value, then take the bytes with finish. One number written through transportNumber is left out
 * of contentHash, so two outputs that differ only in that number hash the same.
 */
package com.talnotia.skazkanexus.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Minimal JSON writer for bounded data. */
final class BoundedJson {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
    private final int limit;
    private int transportStart = -1;
    private int transportLength;

    BoundedJson(int limit) {
        this.limit = limit;
    }

    private void write(int value) throws IOException {
        // The interrupt test runs whenever the size is a multiple of 8192, starting at zero.
        if ((bytes.size() & 8191) == 0 && Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("snapshot_cancelled");
        }
        // The size is checked before each byte, so the output never exceeds limit.
        if (bytes.size() >= limit) throw new IOException("snapshot_too_large");
        bytes.write(value);
    }

    BoundedJson raw(String value) throws IOException {
        // Text is encoded as-is, with no escaping, so callers pass only valid JSON fragments.
        for (int i = 0; i < value.length(); ) {
            int code = Character.codePointAt(value, i);
            i += Character.charCount(code);
            utf8(code);
        }
        return this;
    }

    /**
     * Standard UTF-8 lengths of one to four bytes: U+00E9 gives 0xC3 0xA9.
     */
    private void utf8(int code) throws IOException {
        if (code < 0x80) {
            write(code);
        } else if (code < 0x800) {
            write(0xC0 | code >>> 6);
            write(0x80 | code & 0x3F);
        } else if (code < 0x10000) {
            write(0xE0 | code >>> 12);
            write(0x80 | code >>> 6 & 0x3F);
            write(0x80 | code & 0x3F);
        } else {
            write(0xF0 | code >>> 18);
            write(0x80 | code >>> 12 & 0x3F);
            write(0x80 | code >>> 6 & 0x3F);
            write(0x80 | code & 0x3F);
        }
    }

    BoundedJson string(String value) throws IOException {
        write('"');
        // A null value is written as an empty quoted string.
        for (int index = 0; index < (value == null ? 0 : value.length()); ) {
            char ch = value.charAt(index++);
            if (ch == '"' || ch == '\\') {
                write('\\'); write(ch);
            } else if (ch < 0x20 || (Character.isSurrogate(ch)
                    && (!Character.isHighSurrogate(ch) || index >= value.length()
                    || !Character.isLowSurrogate(value.charAt(index))))) {
                raw("\\u");
                // The shifts 12, 8, 4 and 0 give four lowercase hex digits, so 0x1F becomes 001f.
                for (int shift = 12; shift >= 0; shift -= 4) write("0123456789abcdef".charAt(ch >>> shift & 0xF));
            } else if (Character.isHighSurrogate(ch)) {
                // A valid pair was confirmed by the branch above, so the low surrogate is consumed
                // here and the pair becomes one four-byte sequence.
                utf8(Character.toCodePoint(ch, value.charAt(index++)));
            } else {
                utf8(ch);
            }
        }
        write('"');
        return this;
    }

    BoundedJson number(long value) throws IOException { return raw(Long.toString(value)); }
    BoundedJson transportNumber(long value) throws IOException {
        // Only the last call's offset and length are kept.
        transportStart = bytes.size();
        number(value);
        transportLength = bytes.size() - transportStart;
        return this;
    }
    /**
     * text must be the bytes returned by finish, so the recorded offsets line up. The SHA-256
     * digest skips the recorded range, so {"a":1,"t":5} and {"a":1,"t":9} hash alike when t was
     * written this way; the result is standard Base64.
     */
    String contentHash(byte[] text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        if (transportStart < 0) digest.update(text);
        else {
            digest.update(text, 0, transportStart);
            digest.update(text, transportStart + transportLength, text.length - transportStart - transportLength);
        }
        return Base64.getEncoder().encodeToString(digest.digest());
    }
    BoundedJson bool(boolean value) throws IOException { return raw(value ? "true" : "false"); }

    BoundedJson value(Object value) throws Exception { writeValue(value, 0); return this; }

    private void writeValue(Object value, int depth) throws Exception {
        // Depth counts from 0 at the top value, so nesting beyond 16 levels below it fails.
        if (depth > 16) throw new IOException("snapshot_json_depth");
        if (value == null || value == JSONObject.NULL) { raw("null"); return; }
        if (value instanceof JSONObject object) {
            raw("{"); boolean first = true;
            // Keys are written in the order JSONObject.keys gives them.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next(); if (!first) raw(","); first = false;
                string(key).raw(":"); writeValue(object.get(key), depth + 1);
            }
            raw("}");
        } else if (value instanceof JSONArray array) {
            raw("["); for (int i = 0; i < array.length(); i++) {
                if (i > 0) raw(","); writeValue(array.get(i), depth + 1);
            }
            raw("]");
        } else if (value instanceof Boolean bool) bool(bool);
        else if (value instanceof Number number) raw(JSONObject.numberToString(number));
        else string(value.toString());
    }

    byte[] finish() { return bytes.toByteArray(); }
}
