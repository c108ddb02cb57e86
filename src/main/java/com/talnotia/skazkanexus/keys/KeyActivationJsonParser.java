/*
 * Reads a Steam key-activation response into a KeyActivationResult, taking the result code and the
 * first receipt line's product name. Malformed JSON becomes an IOException, and everything else is
 * read leniently.
 */
package com.talnotia.skazkanexus.keys;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class KeyActivationJsonParser {
    private KeyActivationJsonParser() {}

    public static KeyActivationResult parse(String json) throws IOException {
        Map<String, Object> root;
        try { root = SimpleJson.object(json); }
        catch (RuntimeException exception) { throw new IOException("Invalid Steam activation response", exception); }
        int success = integer(root.get("success"));
        int code = integer(root.get("purchase_result_details"));
        String name = "";
        Object receipt = root.get("purchase_receipt_info");
        if (receipt instanceof Map<?, ?> map) {
            Object items = map.get("line_items");
            if (items instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Map<?, ?> first) {
                name = string(first.get("line_item_description"));
            }
        }
        // Success needs success 1 and detail code 0. A missing code parses to -1, so it never
        // counts as success.
        return new KeyActivationResult(success == 1 && code == 0, code, name);
    }

    private static String string(Object value) { return value == null ? "" : String.valueOf(value); }
    private static int integer(Object value) {
        if (value instanceof Number number) return number.intValue();
        // Unparsable or missing values give -1, which stays distinct from the 0 code that success
        // requires.
        try { return Integer.parseInt(string(value)); } catch (Exception ignored) { return -1; }
    }
}
